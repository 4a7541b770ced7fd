// Stand-in for the Apollo Air earbuds (the product GaiaBleController connects to): a bonded, connected
// classic device whose name holds "Apollo" and "Air", answering GAIA over RFCOMM in the frame at the top of
// GaiaLink.kt (0xFF, version 4, flags 0, payload length, vendor 0x001D, command id = feature << 9 | type << 7
// | id, payload). Every answer is computed from the state below: the core feature list (feature 0), the
// vendor features STATUE 0x20 (1 version, 2 battery, 3 link; notifications 0x12 battery, 0x13 link), TOUCH
// 0x21 (3 set keys, 4 get keys), ANC_CONTROL 0x22 (1 set / 2 get noise cancelling, 3 set / 4 get ambient;
// notification 5 the mode) and EQ 0x23 (1 set, 2 get), and the upgrade feature 6 as GaiaUpgrade.kt drives
// it (start, acknowledged data chunks, confirmation notifications, commit, end).
package devices;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AirEarbuds extends SocketDevice {
    /** Noise modes. */
    public static final int OFF = 0, NOISE_CANCELLING = 1, AMBIENT = 2;

    private static final int VENDOR = 0x001D;
    private static final int NOTIFICATION = 1, RESPONSE = 2, ERROR = 3;
    private static final int CORE = 0, UPGRADE = 6, STATUE = 0x20, TOUCH = 0x21, ANC = 0x22, EQ = 0x23;
    /** GAIA error statuses. */
    private static final int NOT_SUPPORTED = 1, INVALID_PARAMETER = 5, INCORRECT_STATE = 6;
    /** Upgrade confirmations, options and end types: the ordinals of the upgrade library's enums. */
    private static final int IN_PROGRESS = 0, TRANSFER_COMPLETE = 1, COMMIT = 2;
    private static final int CONFIRM = 0, INTERACTIVE_COMMIT = 1, ABORT = 2;
    private static final int COMPLETE = 0, ABORTED = 1;
    /** Most file bytes one upgrade data packet may carry (small: the stand-in images are under 100 bytes). */
    public static final int MAX_CHUNK = 32;

    public volatile boolean leftLinked = true, rightLinked = true;
    /** Each ear's battery voltage, mV. */
    public volatile int leftMillivolts = 4000, rightMillivolts = 3900;
    public volatile int noiseMode = OFF;
    /** EQ preset, 0-7. */
    public volatile int eq = 0;
    /** Twelve key codes: once, double, triple (L, R each), a fixed pair, once-and, hold (L, R each). */
    public volatile byte[] keys = hex("020301010707080806060504");
    /** Firmware version, one digit per part. */
    public volatile String version = "1.1.0";
    /** The last firmware image committed. */
    public volatile byte[] firmware = new byte[0];

    private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    private int uploadSize = -1;
    /** The confirmation the earbuds wait for, or -1. */
    private int awaiting = -1;

    public AirEarbuds() {
        this("Apollo Air");
    }

    /** A name with "+" in it is the Air+ (the other firmware line). */
    public AirEarbuds(String name) {
        // Every instance gets this one fixed address, whatever name it is given, unlike real
        // earbuds, each of which has its own.
        super(name, "00:02:5B:00:A5:A5");
    }

    /** The firmware bytes received by the upload under way (or the last one). */
    public synchronized byte[] received() {
        return upload.toByteArray();
    }

    /** An ear goes into or out of the link; the earbuds tell the app. */
    public void setLinks(boolean left, boolean right) {
        leftLinked = left;
        rightLinked = right;
        tell(STATUE, 0x13, link());
    }

    /** The ears' voltages change; the earbuds tell the app. */
    public void setBattery(int leftMv, int rightMv) {
        leftMillivolts = leftMv;
        rightMillivolts = rightMv;
        tell(STATUE, 0x12, battery());
    }

    /** The noise mode changes on the earbuds (a touch key); they tell the app. */
    public void setNoiseMode(int mode) {
        noiseMode = mode;
        tell(ANC, 5, new byte[]{(byte) (mode == AMBIENT ? 1 : mode == NOISE_CANCELLING ? 0 : 2)});
    }

    @Override
    protected synchronized void onLinkOpened() {
        frames.reset();
    }

    @Override
    protected synchronized void onReceive(byte[] data) {
        frames.write(data, 0, data.length);
        byte[] all = frames.toByteArray();
        int at = 0;
        while (all.length - at >= 9) {
            if ((all[at] & 0xFF) != 0xFF) {
                at++;
                continue;
            }
            ByteBuffer head = ByteBuffer.wrap(all, at + 3, 6);
            int length = head.getShort() & 0xFFFF, vendor = head.getShort() & 0xFFFF, command = head.getShort() & 0xFFFF;
            if (all.length - at < 9 + length) break;
            byte[] payload = Arrays.copyOfRange(all, at + 9, at + 9 + length);
            at += 9 + length;
            if (vendor == VENDOR && (command >> 7 & 3) == 0) answer(command >> 9, command & 0x7F, payload);
        }
        frames.reset();
        frames.write(all, at, all.length - at);
    }

    private void answer(int feature, int id, byte[] p) {
        switch (feature << 8 | id) {
            case CORE << 8 | 1:
                respond(feature, id, new byte[]{CORE, 1, UPGRADE, 1, STATUE, 1, TOUCH, 1, ANC, 1, EQ, 1});
                break;
            case STATUE << 8 | 1:
                respond(feature, id, versions());
                break;
            case STATUE << 8 | 2:
                respond(feature, id, battery());
                break;
            case STATUE << 8 | 3:
                respond(feature, id, link());
                break;
            case ANC << 8 | 1:
            case ANC << 8 | 3:
                if (p.length != 1 || (p[0] & 0xFF) > 1) {
                    error(feature, id, INVALID_PARAMETER);
                    break;
                }
                noiseMode = p[0] == 0 ? OFF : id == 1 ? NOISE_CANCELLING : AMBIENT;
                respond(feature, id, new byte[0]);
                break;
            case ANC << 8 | 2:
                respond(feature, id, new byte[]{(byte) (noiseMode == NOISE_CANCELLING ? 1 : 0)});
                break;
            case ANC << 8 | 4:
                respond(feature, id, new byte[]{(byte) (noiseMode == AMBIENT ? 1 : 0)});
                break;
            case EQ << 8 | 1:
                if (p.length != 1 || (p[0] & 0xFF) > 7) {
                    error(feature, id, INVALID_PARAMETER);
                    break;
                }
                eq = p[0];
                respond(feature, id, new byte[0]);
                break;
            case EQ << 8 | 2:
                respond(feature, id, new byte[]{(byte) eq});
                break;
            case TOUCH << 8 | 3:
                if (p.length != 12) {
                    error(feature, id, INVALID_PARAMETER);
                    break;
                }
                keys = p;
                respond(feature, id, new byte[0]);
                break;
            case TOUCH << 8 | 4:
                respond(feature, id, keys.clone());
                break;
            case UPGRADE << 8 | 1:
                startUpgrade(p);
                break;
            case UPGRADE << 8 | 2:
                takeChunk(p);
                break;
            case UPGRADE << 8 | 3:
                confirm(p);
                break;
            default:
                error(feature, id, NOT_SUPPORTED);
        }
    }

    /** Start: the file size; refused unless both ears are linked (both take the new firmware). */
    private void startUpgrade(byte[] p) {
        if (p.length != 4 || !(leftLinked && rightLinked)) {
            error(UPGRADE, 1, p.length != 4 ? INVALID_PARAMETER : INCORRECT_STATE);
            return;
        }
        uploadSize = ByteBuffer.wrap(p).getInt();
        upload.reset();
        awaiting = -1;
        respond(UPGRADE, 1, ByteBuffer.allocate(2).putShort((short) MAX_CHUNK).array());
    }

    /** Data: the offset, then file bytes; taken only in order. The last one asks to finish the transfer. */
    private void takeChunk(byte[] p) {
        if (uploadSize < 0 || p.length < 4 || p.length - 4 > MAX_CHUNK || ByteBuffer.wrap(p).getInt() != upload.size()
                || upload.size() + p.length - 4 > uploadSize) {
            error(UPGRADE, 2, INCORRECT_STATE);
            return;
        }
        upload.write(p, 4, p.length - 4);
        respond(UPGRADE, 2, new byte[0]);
        if (upload.size() == uploadSize) ask(TRANSFER_COMPLETE, CONFIRM, INTERACTIVE_COMMIT, ABORT);
    }

    /** Confirm: the confirmation and the option chosen. */
    private void confirm(byte[] p) {
        if (p.length != 2 || p[0] != awaiting) {
            error(UPGRADE, 3, INCORRECT_STATE);
            return;
        }
        respond(UPGRADE, 3, new byte[0]);
        if (p[1] == ABORT) {
            end(ABORTED);
        } else if (p[0] == TRANSFER_COMPLETE) {
            if (imageVersion() == null) {
                uploadSize = -1;
                awaiting = -1;
                tell(UPGRADE, 3, new byte[]{1}); // not an image the earbuds take
            } else {
                ask(IN_PROGRESS, CONFIRM);
            }
        } else if (p[0] == IN_PROGRESS) {
            ask(COMMIT, CONFIRM, ABORT);
        } else {
            firmware = upload.toByteArray();
            version = imageVersion();
            end(COMPLETE);
        }
    }

    private void ask(int confirmation, int... options) {
        awaiting = confirmation;
        byte[] payload = new byte[1 + options.length];
        payload[0] = (byte) confirmation;
        for (int i = 0; i < options.length; i++) payload[i + 1] = (byte) options[i];
        tell(UPGRADE, 1, payload);
    }

    private void end(int type) {
        uploadSize = -1;
        awaiting = -1;
        tell(UPGRADE, 2, new byte[]{(byte) type});
    }

    /** The version an image carries in its text ("x.y.z"), or null. */
    private String imageVersion() {
        Matcher m = Pattern.compile("\\d+\\.\\d+\\.\\d+").matcher(new String(upload.toByteArray(), StandardCharsets.ISO_8859_1));
        return m.find() ? m.group() : null;
    }

    /** Per ear: a byte, then the version's digits as two BCD bytes; 0 for an ear not linked. */
    private byte[] versions() {
        short bcd = (short) Integer.parseInt(version.replace(".", ""), 16);
        return ByteBuffer.allocate(6).put((byte) 0).putShort(leftLinked ? bcd : 0)
                .put((byte) 0).putShort(rightLinked ? bcd : 0).array();
    }

    /** Left then right voltage, 2 bytes each; 0 for an ear not linked. */
    private byte[] battery() {
        return ByteBuffer.allocate(4).putShort((short) (leftLinked ? leftMillivolts : 0))
                .putShort((short) (rightLinked ? rightMillivolts : 0)).array();
    }

    /** The ear the phone's link goes through (1 left, 2 right), then how many ears are linked. */
    private byte[] link() {
        return new byte[]{(byte) (leftLinked ? 1 : 2), (byte) ((leftLinked ? 1 : 0) + (rightLinked ? 1 : 0))};
    }

    private void respond(int feature, int id, byte[] payload) {
        frame(feature, RESPONSE, id, payload);
    }

    private void error(int feature, int id, int status) {
        frame(feature, ERROR, id, new byte[]{(byte) status});
    }

    private void tell(int feature, int id, byte[] payload) {
        frame(feature, NOTIFICATION, id, payload);
    }

    private void frame(int feature, int type, int id, byte[] payload) {
        send(ByteBuffer.allocate(9 + payload.length).put((byte) 0xFF).put((byte) 4).put((byte) 0)
                .putShort((short) payload.length).putShort((short) VENDOR).putShort((short) (feature << 9 | type << 7 | id))
                .put(payload).array());
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
