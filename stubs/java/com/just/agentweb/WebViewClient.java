package com.just.agentweb;

/** Stand-in for AgentWeb's WebViewClient (not served): the platform's client, which the app overrides. */
public class WebViewClient extends android.webkit.WebViewClient {
}
