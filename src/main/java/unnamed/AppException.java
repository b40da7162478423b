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

        // A fatal error tears down the session first: connection, context, style and screen. Only
        // then is the alert shown.
        if (e.fatal) {

            // The disconnect flag decides between resetting the connection and stopping it.
            if (e.disconnect) {
                Network.resetConnection();
            } else {
                Network.stopConnection();
            }

            AppContext.clear();
            Screen.setStyle(Notifier.themeFor(-1L));
            Screen.setStyle((Theme) null);

            if (Screen.isVisible()) Screen.hide();

            // The alert has no timeout, so the user must dismiss it.
            Alert al = new Alert(Strings.lookup("f1"), e.getMessage(), null, AlertType.ERROR);
            al.setTimeout(Alert.FOREVER);

            Alerts.show(al);

            return al;
        }

        // A non-fatal warning hides the screen. It uses the in-app alert only while the network is
        // in the foreground.
        if (e.warning) {

            Alert al = new Alert(Strings.lookup("16"), e.getMessage(), null, AlertType.WARNING);
            al.setTimeout(Alert.FOREVER);

            Screen.hide();

            if (Network.isForeground()) {
                AppContext.showAlert(al);
            } else {
                Alerts.show(al);
            }

            return al;
        }

        // If the error is neither fatal nor a warning, no alert is shown and null is returned.
        return null;
    }

    /**
     * Looks up the error text; "EXT" in it is replaced by the detail number
     */

    public static String buildMessage(int ix, int limit) {

        String msg = Strings.lookup(new StringBuffer().append("error_").append(ix).toString());
        int p;

        if ((p = msg.indexOf("EXT")) != -1) {
            // For example, "Code EXT" with limit 5 becomes "Code 5". Only the first "EXT" is
            // replaced.
            return new StringBuffer().append(msg.substring(0, p)).append(limit).append(msg.substring(p + 3)).toString();
        }

        return msg;
    }

    /**
     * Fatal error, stops the connection
     */

    public AppException(int ix, int limit) {
        super(buildMessage(ix, limit));
        code = ix;
        fatal = true;
        warning = true;
        disconnect = false;
    }

    public AppException(int ix, int limit, boolean w) {
        super(buildMessage(ix, limit));
        code = ix;
        fatal = false;
        warning = w;
        disconnect = false;
    }

    public AppException(int ix, int limit, boolean w, boolean d) {
        super(buildMessage(ix, limit));
        code = ix;
        fatal = false;
        // Both w and d are ignored here. This constructor always builds a warning that resets the
        // connection.
        warning = true;
        disconnect = true;
    }
}
