/*
 * Sends the account calls as JSON POST requests through one Volley queue that every UserApi
 * shares; the queue is created on the first call and kept afterwards. Each public method builds a
 * body, and post appends the method's path to account_server_url. GsonRequest writes the body as
 * UTF-8 JSON, parses the answer into a ServerResponse and passes it to the listener. Transport
 * errors and unreadable answers go to onFailure instead.
 */
package com.brisavel.studiopro.user;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.brisavel.studiopro.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * @brief Calls of the account server (its address is the string account_server_url). Each call
 * posts a JSON body to one path and hands the server's JSON answer to the listener on the main
 * thread; a refusal comes back as a ServerResponse carrying an error.
 */
public class UserApi {
    /**
     * A request ends in onResponse with a parsed answer or in onFailure with Volley's error, not
     * both.
     */
    public interface GsonListener {
        void onResponse(ServerResponse json);

        void onFailure(VolleyError error);
    }

    /**
     * Static, so all instances and calls share one queue; post creates it only inside the class
     * lock.
     */
    private static RequestQueue requestQueue;

    public void registerUser(Context context, UserData userData, GsonListener listener) {
        // Gson turns the UserData fields into the body under their field names and by default
        // leaves out the null ones.
        post(context, "register", new Gson().toJsonTree(userData), listener);
    }

    public void loginUser(Context context, UserData userData, GsonListener listener) {
        post(context, "login", new Gson().toJsonTree(userData), listener);
    }

    public void forgotPassword(Context context, String email, GsonListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        post(context, "forgot_password", body, listener);
    }

    public void updateUser(Context context, UserData userData, String sessionToken, GsonListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("session_token", sessionToken);
        // Here the user's fields are nested under user_data next to the token, while register and
        // login send them at the top level.
        body.add("user_data", new Gson().toJsonTree(userData));
        post(context, "update", body, listener);
    }

    /**
     * @brief Ends the session of sessionToken on the server
     */
    public void logoutUser(Context context, String sessionToken, GsonListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("session_token", sessionToken);
        post(context, "logout", body, listener);
    }

    private void post(Context context, String path, JsonElement body, GsonListener listener) {
        // The null check and the creation sit under the class lock, so two threads calling at once
        // cannot build two queues.
        synchronized (UserApi.class) {
            if (requestQueue == null) {
                // Account answers are never cached; HurlStack is the HTTP stack of every SDK since 9
                requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
                requestQueue.start();
            }
        }
        // The path is appended as it is, so account_server_url must already end with the separator
        // for a path like login to form a valid address.
        GsonRequest request = new GsonRequest(context.getString(R.string.account_server_url) + path, body.toString(), listener);
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private static class GsonRequest extends Request<ServerResponse> {
        private final String body;
        private final GsonListener listener;

        GsonRequest(String url, String body, final GsonListener listener) {
            super(Method.POST, url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (listener != null) listener.onFailure(error);
                }
            });
            this.body = body;
            this.listener = listener;
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() {
            try {
                // UTF-8 is a charset every Java platform must provide, so the catch only turns a
                // checked exception that cannot occur into an unchecked one.
                return body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected Response<ServerResponse> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the Content-Type header and falls back to UTF-8 when the
                // header names none.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                ServerResponse serverResponse = new Gson().fromJson(json, ServerResponse.class);
                // Gson returns null for an empty body, and that case is reported as a parse error
                // rather than passed on as a null answer.
                if (serverResponse == null) {
                    return Response.error(new ParseError(response));
                }
                // No cache entry is given, which matches the queue's NoCache and
                // setShouldCache(false).
                return Response.success(serverResponse, null);
            } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(ServerResponse response) {
            // Volley calls this on the main thread for a queue built with its default delivery, so
            // the listener may touch views.
            if (listener != null) listener.onResponse(response);
        }
    }
}
