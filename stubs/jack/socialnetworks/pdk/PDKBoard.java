/*
 * Stand-in for the Pinterest SDK's PDKBoard: one board of the user's, by id and name.
 */
package jack.socialnetworks.pdk;

public class PDKBoard extends PDKModel {

    private final String uid;
    private final String name;

    PDKBoard(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    @Override
    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "PDKBoard{id=" + uid + ", name=" + name + "}";
    }
}
