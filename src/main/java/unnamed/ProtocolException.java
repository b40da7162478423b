/*
 * An exception that carries an error code, a localized message, and flags that choose how it is
 * reported. toAlert turns it into a screen Alert. A fatal exception also stops the network and
 * resets the UI. A warning only shows an alert. Anything else produces nothing.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public final class ProtocolException extends Exception {

    /**
     * Looks up the template "error_"+code and replaces only the first "EXT" with param. For
     * example, "Lost EXT" with param 3 becomes "Lost 3". A template without the marker is returned
     * unchanged.
     */
    public static String buildMessage(int code, int param) {
        String template = Strings.get("error_" + code);

        int markerIdx = template.indexOf("EXT");
        if (markerIdx != -1) {
            String before = template.substring(0, markerIdx);
            String after = template.substring(markerIdx + 3);
            return before + param + after;
        } else {
            return template;
        }
    }

    /**
     * The two-argument form is the only constructor that sets fatal, and it also sets warning and
     * leaves restart false.
     */
    public ProtocolException(int code, int param) {
        super(buildMessage(code, param));
        errorCode = code;
        fatal = true;
        warning = true;
        restart = false;
    }

    public ProtocolException(int code, int param, boolean log) {
        super(buildMessage(code, param));
        errorCode = code;
        fatal = false;
        warning = log;
        restart = false;
    }

    /**
     * restart only matters in the fatal branch of toAlert, where it chooses between stopAll and
     * stop.
     */
    public ProtocolException(int code, int param, boolean log, boolean reconnect) {
        super(buildMessage(code, param));
        errorCode = code;
        fatal = false;
        warning = log;
        restart = reconnect;
    }

    /**
     * Fatal: stops the network, resets the UI, clears the display icon, and shows an ERROR alert
     * that stays until dismissed. Warning: shows a WARNING alert that stays until dismissed,
     * through AppUi when the network is active and through AlertShower otherwise. Returns null
     * when neither flag is set.
     */
    public static synchronized Alert toAlert(ProtocolException ex) {
        if (ex.fatal) {
            if (ex.restart) {
                Network.stopAll();
            } else {
                Network.stop();
            }
            AppUi.reset();

            Display2.show(ViewHelper.forId(-1L));
            Display2.setIcon((Image) null);
            if (Display2.isVisible()) {
                Display2.dismiss();
            }

            Alert alert = null;
            alert = new Alert(Strings.get("51"), ex.getMessage(),
                    null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            AlertShower.show(alert);
            return alert;
        } else if (ex.warning) {
            Alert alert = null;
            alert = new Alert(Strings.get("i5"), ex.getMessage(),
                    null, AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER);

            Display2.dismiss();

            if (Network.isActive()) {
                AppUi.show(alert);
            } else {
                AlertShower.show(alert);
            }

            return alert;
        }
        return null;
    }

    /**
     * These flags are public and are read only by toAlert.
     */
    public boolean fatal;
    public boolean warning;
    public boolean restart;

    public int errorCode;
}
