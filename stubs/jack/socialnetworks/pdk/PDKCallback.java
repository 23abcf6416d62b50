/*
 * Stand-in for the Pinterest SDK's PDKCallback: the answers to a Pinterest call; each does nothing
 * unless overridden. This stand-in's PDKClient answers through onSuccess(PDKResponse) and
 * onFailure only.
 */
package jack.socialnetworks.pdk;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class PDKCallback {

    public void onSuccess(PDKResponse response) {
    }

    public void onFailure(PDKException exception) {
    }

    public void onSuccess(JSONObject response) {
    }

    public void onResponse(JSONObject response) {
    }

    public void onErrorResponse(VolleyError error) {
    }
}
