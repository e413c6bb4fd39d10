/*
 * Holds the API base URL and app token, and owns one static Restlet ClientResource that every
 * instance shares. The first call to either header setter creates that resource from the base URL
 * set at that moment, so setBaseUrl has to run before it. Later base URL changes reach new
 * paginators but not the resource. Each setter then Base64-encodes a token and stores it as the
 * Authorization header in the resource's request attributes.
 */
package com.valtenor.sdk;

import org.restlet.Client;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.header.Header;
import org.restlet.engine.util.Base64;
import org.restlet.ext.net.HttpClientHelper;
import org.restlet.resource.ClientResource;
import org.restlet.util.Series;

/**
 * Builds the Restlet client resource and the ValteNor Authorization header sent on every request.
 */
class RLObjectManager {

    private String baseUrl;
    private String appToken;
    private static ClientResource clientResource;

    /**
     * Returns null until one of the header setters has run.
     */
    public synchronized ClientResource getClientResource() {
        return clientResource;
    }

    public synchronized RLPaginator getNewPaginatorInstance() {
        RLPaginator paginator = new RLPaginator();
        paginator.setBaseUrl(baseUrl);
        return paginator;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public synchronized void setValteNorAuthorizationHeaderWithAppToken(String applicationToken) {
        this.appToken = applicationToken;
        if (clientResource == null) {
            // Register the java.net HTTP connector ahead of the other client connectors
            Engine.getInstance().getRegisteredClients().add(0, new HttpClientHelper(null));
            clientResource = new ClientResource(baseUrl);
            clientResource.setNext(new Client(Protocol.HTTPS));
        }
        String tokenString = applicationToken;
        // Reuses the header series already attached to the resource and creates and attaches one
        // only when none exists, so the header goes out on later requests.
        Series<Header> headers = (Series<Header>) clientResource.getRequestAttributes().get("org.restlet.http.headers");
        if (headers == null) {
            headers = new Series<>(Header.class);
            clientResource.getRequestAttributes().put("org.restlet.http.headers", headers);
        }
        byte[] tokenAsBytes = tokenString.getBytes();
        // Encodes the token's default-charset bytes with no line breaks; for example, the token
        // "abc" gives the header value "ValteNor YWJj".
        String encodedToken = Base64.encode(tokenAsBytes, false);
        headers.set("Authorization", "ValteNor " + encodedToken);
    }

    public synchronized void setValteNorAuthorizationHeaderWithAppToken(String applicationToken, String clientId, String clientSecret) {
        this.appToken = applicationToken;
        if (clientResource == null) {
            // Register the java.net HTTP connector ahead of the other client connectors
            Engine.getInstance().getRegisteredClients().add(0, new HttpClientHelper(null));
            clientResource = new ClientResource(baseUrl);
            clientResource.setNext(new Client(Protocol.HTTPS));
        }
        // Joins the three values with colons before encoding; token t, client ID c and secret s
        // become "t:c:s".
        String tokenString = applicationToken + ":" + clientId + ":" + clientSecret;
        Series<Header> headers = (Series<Header>) clientResource.getRequestAttributes().get("org.restlet.http.headers");
        if (headers == null) {
            headers = new Series<>(Header.class);
            clientResource.getRequestAttributes().put("org.restlet.http.headers", headers);
        }
        byte[] tokenAsBytes = tokenString.getBytes();
        String encodedToken = Base64.encode(tokenAsBytes, false);
        headers.set("Authorization", "ValteNor " + encodedToken);
    }
}
