package com.brisavel.studiopro.user;

import com.google.gson.annotations.SerializedName;

/**
 * @brief The account server's answer: a status, an error message when the request was refused,
 * and the user and session token when it was a registration or a login
 */
public class ServerResponse {
    private String status;
    private String error;
    @SerializedName("user_data")
    private UserData userData;
    @SerializedName("session_token")
    private String sessionToken;

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public UserData getUserData() {
        return userData;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    @Override
    public String toString() {
        return "ServerResponse{status=" + status + ", error=" + error + "}";
    }
}
