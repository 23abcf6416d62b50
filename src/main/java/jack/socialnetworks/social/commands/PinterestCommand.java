/*
 * Shares a bitmap to Pinterest: execute logs in, loads the user's boards and shows a context menu
 * listing them plus a create entry. The chosen menu item, handled by this class as the click
 * listener, either pins to that board or asks for a name, creates the board and pins there. The
 * bitmap and board list are kept in fields between these asynchronous steps, and the bitmap is
 * sent base64 encoded.
 */
package jack.socialnetworks.social.commands;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.volley.VolleyError;

import jack.imagetools.ImageOperations;
import jack.socialnetworks.pdk.PDKBoard;
import jack.socialnetworks.pdk.PDKCallback;
import jack.socialnetworks.pdk.PDKClient;
import jack.socialnetworks.pdk.PDKException;
import jack.socialnetworks.pdk.PDKResponse;
import jack.socialnetworks.social.ASocialMediaCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class PinterestCommand extends ASocialMediaCommand implements MenuItem.OnMenuItemClickListener {

    /**
     * Set by execute and read only when a pin is created, so a later execute replaces the image of
     * any pin not yet made.
     */
    private Bitmap bitmap;
    /**
     * Filled from the boards response; board menu item ids index into it.
     */
    private List<PDKBoard> boardList;

    @Override
    public void execute(Bitmap bitmap) {
        this.bitmap = bitmap;
        final PDKClient client = PDKClient.getInstance();
        final View mainContent = getContext().findViewById(android.R.id.content);

         // This success override does not call super, so the base callback's logging is skipped
         // for the login response.
         login(new PinterestCallBack() {
             @Override
             public void onSuccess(PDKResponse response) {
                 Log.i(getClass().getName(), "Login success: " + response.getData().toString());
                 // Requests only the id, image, description and name fields of each board.
                 client.getMyBoards("id,image,description,name",
                         new PinterestCallBack() {
                             @Override
                             public void onSuccess(PDKResponse response) {
                                 super.onSuccess(response);
                                 boardList = response.getBoardList();
                                //Alert, create, select,
                                 mainContent.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                                     public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                                         // The create entry is group 0 id 0, and boards are group
                                         // 1 with the id equal to the list index; e.g. boards A
                                         // and B give (0,0), (1,0), (1,1), and getItem(1 + i)
                                         // reaches board i because the create entry sits at index
                                         // 0.
                                         menu.add(0, 0, 0, "Create new");
                                         menu.getItem(0).setOnMenuItemClickListener(PinterestCommand.this);
                                         for (int i = 0; i < boardList.size(); i++) {
                                             menu.add(1, i, 0, boardList.get(i).getName());
                                             menu.getItem(1 + i).setOnMenuItemClickListener(PinterestCommand.this);
                                         }
                                     }
                                 });

                                 // The listener is set before this call, since showContextMenu
                                 // builds the menu through it.
                                 mainContent.showContextMenu();


                             }
                         });
             }


         });
    }

    @Override
    public String getPackageName() {
        return "com.pinterest";
    }

    private void login(PDKCallback pinterestCallBack) {
        List<String> scopes = new ArrayList<>();
        scopes.add("read_public");
        scopes.add("write_public");

        PDKClient.getInstance().login(getContext(), scopes, pinterestCallBack);
    }

    private void createPin(String note, String boardId, String link, PinterestCallBack pinterestCallBack) {
        createPin(note, boardId, null, link, pinterestCallBack);
    }

    /**
     * A null image encodes the stored bitmap as base64 and sends it as BASE64; any other value is
     * passed through as URL type.
     */
    private void createPin(String note, String boardId, String imageOrBase64, String link, PinterestCallBack pinterestCallBack) {
        PDKClient.getInstance().createPin(note, boardId,
                imageOrBase64 == null ? ImageOperations.encodeTobase64(bitmap) : imageOrBase64 , link, pinterestCallBack,
                imageOrBase64 == null ? PDKClient.ImageType.BASE64 : PDKClient.ImageType.URL);
    }



    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        // Both group and id are checked because the first board also has id 0, in group 1.
        if(menuItem.getItemId() == 0 && menuItem.getGroupId() == 0){
            //Create dialog

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Board Name");

            // Set up the input
            final EditText input = new EditText(getContext());
            // Plain text input without suggestions
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            builder.setView(input);

            // Set up the buttons
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String boardName = input.getText().toString();

                    // The new board gets an empty description; this uses PDKCallback rather than
                    // PinterestCallBack, so the logging overrides below do not apply.
                    PDKClient.getInstance().createBoard(boardName, "", new PDKCallback() {
                        @Override
                        public void onSuccess(PDKResponse response) {
                            super.onSuccess(response);

                            // Pins the bitmap to the newly created board with note Studiopro and
                            // an empty link.
                            createPin("Studiopro", response.getBoard().getUid(), "", new PinterestCallBack(){
                            });
                        }
                    });



                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();



        }else{
            // The item id is the board's list index; e.g. id 1 pins to the second board.
            createPin("Studiopro", boardList.get(menuItem.getItemId()).getUid(), "", new PinterestCallBack(){
            });
        }

        // False leaves the click unconsumed, so other handlers for the context item still run.
        return false;
    }

    /**
     * Base for the callbacks here: each override calls through to PDKCallback, then prints errors
     * or logs the response at verbose level.
     */
    private static abstract class PinterestCallBack extends PDKCallback{
        @Override
        public void onFailure(PDKException pdkException) {
            super.onFailure(pdkException);
            pdkException.printStackTrace();
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            super.onErrorResponse(volleyError);
            volleyError.printStackTrace();
        }

        @Override
        public void onSuccess(JSONObject jsonObject) {
            super.onSuccess(jsonObject);
            Log.v(getClass().getName(), "Response(JSON): " + jsonObject.toString());
        }

        @Override
        public void onSuccess(PDKResponse pdkResponse) {
            super.onSuccess(pdkResponse);
            Log.v(getClass().getName(), "Response(PDK): " + pdkResponse.toString());
        }

        @Override
        public void onResponse(JSONObject response) {
            super.onResponse(response);
            Log.v(getClass().getName(), "Response: " + response.toString());
        }
    }
}
