/*
 * Stand-in for the Pinterest SDK's PDKClient, which signs in on Pinterest and calls its servers:
 * here the sign-in is granted at once with the scopes asked for, and the user's boards and pins
 * are kept in memory. Every call answers its callback before it returns.
 */
package jack.socialnetworks.pdk;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PDKClient {

    public enum ImageType {
        /** the image itself, Base64-encoded */
        BASE64,
        /** the address of an image on the web */
        URL
    }

    private static final PDKClient INSTANCE = new PDKClient();

    private final List<String> scopes = new ArrayList<>();
    private final List<PDKBoard> boards = new ArrayList<>();
    private final List<JSONObject> pins = new ArrayList<>();

    public static PDKClient getInstance() {
        return INSTANCE;
    }

    public void login(Context context, List<String> requestedScopes, PDKCallback callback) {
        scopes.clear();
        scopes.addAll(requestedScopes);
        try {
            callback.onSuccess(new PDKResponse(new JSONObject()
                    .put("id", "me")
                    .put("app", context.getPackageName())
                    .put("scopes", scopes.toString())));
        } catch (JSONException e) {
            callback.onFailure(new PDKException(e.getMessage()));
        }
    }

    /**
     * No Pinterest login screen is ever started, so no result belongs to this stand-in.
     */
    public void onOauthResponse(int requestCode, int resultCode, Intent data) {
    }

    public void getMyBoards(String fields, PDKCallback callback) {
        if (!scopes.contains("read_public")) {
            callback.onFailure(new PDKException("Not logged in with read_public"));
            return;
        }
        callback.onSuccess(new PDKResponse(new ArrayList<>(boards)));
    }

    public void createBoard(String name, String description, PDKCallback callback) {
        if (!scopes.contains("write_public")) {
            callback.onFailure(new PDKException("Not logged in with write_public"));
        } else if (name == null || name.trim().isEmpty()) {
            callback.onFailure(new PDKException("A board needs a name"));
        } else {
            PDKBoard board = new PDKBoard(String.valueOf(boards.size() + 1), name);
            boards.add(board);
            callback.onSuccess(new PDKResponse(board));
        }
    }

    public void createPin(String note, String boardId, String image, String link, PDKCallback callback, ImageType imageType) {
        PDKBoard board = null;
        for (PDKBoard b : boards) {
            if (b.getUid().equals(boardId)) {
                board = b;
            }
        }
        if (!scopes.contains("write_public")) {
            callback.onFailure(new PDKException("Not logged in with write_public"));
        } else if (board == null) {
            callback.onFailure(new PDKException("No board " + boardId));
        } else if (image == null || image.isEmpty()) {
            callback.onFailure(new PDKException("A pin needs an image"));
        } else {
            try {
                JSONObject pin = new JSONObject()
                        .put("id", String.valueOf(pins.size() + 1))
                        .put("board", board.getName())
                        .put("note", note)
                        .put("link", link)
                        .put("image_type", imageType.name());
                pins.add(pin);
                callback.onSuccess(new PDKResponse(pin));
            } catch (JSONException e) {
                callback.onFailure(new PDKException(e.getMessage()));
            }
        }
    }
}
