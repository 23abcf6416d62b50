/*
 * Stand-in for the Pinterest SDK's PDKException: why a Pinterest call failed.
 */
package jack.socialnetworks.pdk;

public class PDKException extends Exception {

    public PDKException(String message) {
        super(message);
    }
}
