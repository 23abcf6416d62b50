/*
 * Stand-in for the Pinterest SDK's PDKResponse: the data a successful call answers with (the
 * user, a board, the list of boards or a pin).
 */
package jack.socialnetworks.pdk;

import java.util.List;

public class PDKResponse {

    private final Object data;

    PDKResponse(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    @SuppressWarnings("unchecked")
    public List<PDKBoard> getBoardList() {
        return (List<PDKBoard>) data;
    }

    public PDKBoard getBoard() {
        return (PDKBoard) data;
    }

    @Override
    public String toString() {
        return "PDKResponse{data=" + data + "}";
    }
}
