/*
 * A FacebookProxy that a test hands in through FacebookProxyHandler.injectFbProxy where the
 * stand-in can't give what a case needs: it answers each request with the test's script and
 * records the requests.
 */
package com.sonyericsson.fbmediadiscovery;

import android.os.Bundle;

import com.sonyericsson.facebook.proxy.FacebookProxy;
import com.sonyericsson.fbmediadiscovery.wrapper.FacebookProxyHandler;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScriptedProxy extends FacebookProxy {

    /** Answers one request: path is me/home or /fql, query is "since until" or the FQL. */
    public interface Script {
        String answer(String path, String query) throws Exception;
    }

    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Script mScript;

    private ScriptedProxy(Script script) {
        super(Host.app());
        mScript = script;
    }

    public static ScriptedProxy inject(Script script) {
        ScriptedProxy proxy = new ScriptedProxy(script);
        FacebookProxyHandler.getInstance().injectFbProxy(proxy);
        return proxy;
    }

    @Override
    public String getAccessToken() {
        return "scripted-token";
    }

    @Override
    public String getGraphRequest(String path, Bundle params) throws IOException {
        String query = params.containsKey("q") ? params.getString("q")
                : params.getString("since") + " " + params.getString("until");
        requests.add(query);
        try {
            return mScript.answer(path, query);
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
