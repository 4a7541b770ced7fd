/*
 * Stand-in for the Apollo Q10 earbuds: a bonded, connected classic device named "Sonara Apollo
 * Q10" answering on its serial (SPP) RFCOMM link one text line per message, as Q10Manager speaks:
 * each request line ("GET_BATTERY", "SET_ANC_MODE=1", ...) is answered by "KEY=VALUE" lines
 * computed from the state below.
 */
package devices;

import java.nio.charset.StandardCharsets;

public class Q10Earbuds extends SocketDevice {

    public static final String DEFAULT_KEYS = "01010302";

    /** Battery level 0..9 (the app shows (level+1)×10 %). */
    public volatile int battery = 7;
    /** 0 = noise cancelling, 1 = ambient, 2 = off. */
    public volatile int ancMode = 2;
    /** EQ preset 0..7. */
    public volatile int eqMode = 0;
    /** Double tap L, double tap R, hold L, hold R: two hex digits each, "00" = off. */
    public volatile String keys = DEFAULT_KEYS;
    public volatile String version = "1.2.0";

    private final StringBuilder line = new StringBuilder();

    public Q10Earbuds() {
        super("Sonara Apollo Q10", "00:11:22:33:44:10");
    }

    @Override
    protected void onLinkOpened() {
        line.setLength(0);
    }

    @Override
    protected void onReceive(byte[] data) {
        for (char c : new String(data, StandardCharsets.UTF_8).toCharArray()) {
            if (c == '\n') {
                answer(line.toString().trim());
                line.setLength(0);
            } else {
                line.append(c);
            }
        }
    }

    private void answer(String request) {
        int split = request.indexOf('=');
        String name = split < 0 ? request : request.substring(0, split);
        String arg = split < 0 ? "" : request.substring(split + 1);
        switch (name) {
            case "GET_BATTERY":
                reply("KEY_DEVICE_BATTERY", battery);
                break;
            case "GET_ANC_MODE":
                reply("KEY_DEVICE_ANC_MODE", ancMode);
                break;
            case "GET_DEVICE_INFO":
                reply("KEY_DEVICE_NAME", device.getName());
                reply("KEY_DEVICE_MAC", device.getAddress());
                reply("KEY_DEVICE_BUILD_INFO", version);
                break;
            case "SET_ANC_MODE": {
                int mode = number(arg);
                if (mode >= 0 && mode <= 2) ancMode = mode;
                reply("KEY_RESULT_SET_ANC_MODE", mode >= 0 && mode <= 2 ? 0 : 1);
                break;
            }
            case "GET_EQ_MODE":
                reply("KEY_DEVICE_EQ_MODE", eqMode);
                break;
            case "SET_EQ_MODE": {
                int mode = number(arg);
                if (mode >= 0 && mode <= 7) eqMode = mode;
                reply("KEY_RESULT_SET_EQ_MODE", mode >= 0 && mode <= 7 ? 0 : 1);
                break;
            }
            case "GET_KEY_FUNCTION":
                reply("KEY_DEVICE_KEY_FUNCTION", keys);
                break;
            case "SET_KEY_FUNCTION": {
                boolean valid = arg.matches("(0[0-7]){4}");
                if (valid) keys = arg;
                reply("KEY_RESULT_SET_KEY_FUNCTION", valid ? 0 : 1);
                break;
            }
            case "RESET_KEY_FUNCTION":
                keys = DEFAULT_KEYS;
                reply("KEY_RESULT_RESET_KEY_FUNCTION", 0);
                break;
            default:
                // not a Q10 request: a real Q10 ignores it
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void reply(String key, Object value) {
        send((key + "=" + value + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
