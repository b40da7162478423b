package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/* Application error with a localized message */

public final class AppException extends Exception {

    boolean fatal;
    private boolean warning;
    private boolean disconnect;

    public int code;

    /**
     * Stops the connection if fatal and shows the matching alert
     */

    public static synchronized Alert toAlert(AppException e) {

        // A fatal error tears down the session first: connection, session state and wait screen.
        // Only then is the alert shown.
        if (e.fatal) {

            // The disconnect flag decides between resetting the connection and stopping it.
            if (e.disconnect) {
                Network.resetConnection();
            } else {
                Network.stopConnection();
            }

            if (Storage.isVisible()) Storage.hide();

            // The alert has no timeout, so the user must dismiss it.
            Alert alert = new Alert(Strings.getString("f1"), e.getMessage(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);

            PostQueue.postAlert(alert);

            return alert;
        }

        // A non-fatal warning hides the wait screen. It shows over the current screen only while
        // connected, else over the start screen.
        if (e.warning) {

            Alert alert = new Alert(Strings.getString("16"), e.getMessage(), null, AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER);

            Storage.hide();

            if (Network.isForeground()) {
                ProtocolManager.showAlert(alert);
            } else {
                PostQueue.postAlert(alert);
            }

            return alert;
        }

        // If the error is neither fatal nor a warning, no alert is shown and null is returned.
        return null;
    }

    /**
     * Looks up the error text; "EXT" in it is replaced by the detail number
     */

    public static String buildMessage(int code, int detail) {

        String msg = Strings.getString(new StringBuffer().append("error_").append(code).toString());
        int p;

        if ((p = msg.indexOf("EXT")) != -1) {
            // For example, "Code EXT" with detail 5 becomes "Code 5". Only the first "EXT" is
            // replaced.
            return new StringBuffer().append(msg.substring(0, p)).append(detail).append(msg.substring(p + 3)).toString();
        }

        return msg;
    }

    /**
     * Fatal error, stops the connection
     */

    public AppException(int code, int detail) {
        super(buildMessage(code, detail));
        this.code = code;
        fatal = true;
        warning = true;
        disconnect = false;
    }

    public AppException(int code, int detail, boolean warning) {
        super(buildMessage(code, detail));
        this.code = code;
        fatal = false;
        this.warning = warning;
        disconnect = false;
    }

    public AppException(int code, int detail, boolean warning, boolean disconnect) {
        super(buildMessage(code, detail));
        this.code = code;
        fatal = false;
        // Both flags given are ignored here. This constructor always builds a warning that resets
        // the connection.
        this.warning = true;
        this.disconnect = true;
    }
}
