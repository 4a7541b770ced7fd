/*
 * Stand-in for the Studio speaker: a bonded, connected classic device named "Sonara Studio" that
 * serves the app's RFCOMM links (SocketDevice) with two protocols, told apart by their frames:
 * <ul>
 * <li>control (BleSmartController, BleSmartConstant.kt): 08 EE 00 00 00 01, command, frame length
 * (data + 10), 00, data, checksum (low byte of the sum of the bytes before it); each request is
 * answered in the same layout under its own command: 02 battery level 0..4, 06 device info (name in
 * 16 bytes, then the version as three BCD bytes), 0C the EQ preset, 8D sets it, 0A the sound switch
 * (01 on, 00 off), 8B sets it, 89 powers the speaker off (answered, then the link drops);</li>
 * <li>upgrade (OTAManager's frames): A5, command, payload length (16 bits), payload, checksum; the
 * answer is command | 0x80: 1 status (battery %, then version X*256 + Y*16 + Z and packet size, 16
 * bits each), 2 start (file size), 3 data (offset, bytes), 4 end; 2..4 answer a result byte, 0 = ok
 * (else BATTERY_LOW, TOO_LARGE, OUT_OF_ORDER, NO_VERSION). The image received becomes the firmware
 * at the end, its version ("studio-X.Y.Z" in it) taking effect then.</li>
 * </ul>
 */
package devices;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StudioSpeaker extends SocketDevice {

    public static final int OK = 0;
    public static final int BATTERY_LOW = 1;
    public static final int TOO_LARGE = 2;
    public static final int OUT_OF_ORDER = 3;
    public static final int NO_VERSION = 4;

    /** Battery level 0..4. */
    public volatile int battery = 3;
    /** Firmware version "X.Y.Z", each part 0..99. */
    public volatile String version = "1.0.5";
    /** EQ preset 0..7. */
    public volatile int eq = 0;
    public volatile boolean sound = true;
    /** False once the app turned the speaker off (it is then out of reach). */
    public volatile boolean on = true;
    /** The most image bytes the speaker takes, and per data packet. */
    public volatile int flashSize = 64 * 1024;
    public volatile int packetSize = 32;
    /** The image of the upload in progress, or of the last one completed. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();

    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private int expected = -1;

    public StudioSpeaker() {
        super("Sonara Studio", "00:11:22:33:44:50");
    }

    @Override
    public void inReach() {
        on = true;
        super.inReach();
    }

    @Override
    protected void onLinkOpened() {
        in.reset();
        expected = -1;
    }

    @Override
    protected void onReceive(byte[] data) {
        in.write(data, 0, data.length);
        byte[] b = in.toByteArray();
        int at = 0;
        while (at < b.length) {
            int size = frameSize(b, at);
            if (size == 0 || at + size > b.length) break; // wait for the rest
            if (size > 0 && b[at + size - 1] == checksum(b, at, size - 1)) {
                if (b[at] == CONTROL) control(Arrays.copyOfRange(b, at, at + size));
                else upgrade(b[at + 1], Arrays.copyOfRange(b, at + 4, at + size - 1));
            }
            at += size > 0 ? size : 1; // a byte no frame starts with is skipped
        }
        in.reset();
        in.write(b, at, b.length - at);
    }

    /** The whole frame's size, 0 while its head is incomplete, -1 when no frame starts here. */
    private static int frameSize(byte[] b, int at) {
        if (b[at] == CONTROL) {
            if (b.length - at < 9) return 0;
            for (int i = 0; i < HEAD.length; i++) if (b[at + i] != HEAD[i]) return -1;
            return (b[at + 7] & 0xFF) < 10 ? -1 : b[at + 7] & 0xFF;
        }
        if (b[at] == UPGRADE) return b.length - at < 4 ? 0 : 5 + (((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF));
        return -1;
    }

    private void control(byte[] frame) {
        int command = frame[6] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 9, frame.length - 1);
        int arg = data.length > 0 ? data[0] & 0xFF : -1;
        switch (command) {
            case 0x02:
                reply(command, battery);
                break;
            case 0x06: {
                byte[] info = Arrays.copyOf(device.getName().getBytes(StandardCharsets.US_ASCII), 19);
                String[] parts = version.split("\\.");
                for (int i = 0; i < 3; i++) info[16 + i] = (byte) Integer.parseInt(parts[i], 16);
                reply(command, info);
                break;
            }
            case 0x0C:
                reply(command, eq);
                break;
            case 0x8D:
                if (arg >= 0 && arg <= 7) eq = arg;
                reply(command, eq);
                break;
            case 0x0A:
                reply(command, sound ? 1 : 0);
                break;
            case 0x8B:
                if (arg == 0 || arg == 1) sound = arg == 1;
                reply(command, sound ? 1 : 0);
                break;
            case 0x89:
                reply(command);
                on = false;
                new Thread(this::outOfReach).start(); // the answer goes out first
                break;
            default: // not a request of this speaker: no answer
        }
    }

    private void reply(int command, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
        reply(command, bytes);
    }

    private void reply(int command, byte[] data) {
        byte[] frame = new byte[data.length + 10];
        System.arraycopy(HEAD, 0, frame, 0, HEAD.length);
        frame[6] = (byte) command;
        frame[7] = (byte) frame.length;
        System.arraycopy(data, 0, frame, 9, data.length);
        frame[frame.length - 1] = checksum(frame, 0, frame.length - 1);
        send(frame);
    }

    private void upgrade(byte command, byte[] payload) {
        ByteBuffer p = ByteBuffer.wrap(payload);
        switch (command) {
            case 1: {
                String[] parts = version.split("\\.");
                int number = Integer.parseInt(parts[0]) << 8 | Integer.parseInt(parts[1]) << 4 | Integer.parseInt(parts[2]);
                answer(command, ByteBuffer.allocate(5).put((byte) (battery * 25)).putShort((short) number)
                        .putShort((short) packetSize).array());
                break;
            }
            case 2: {
                int size = payload.length == 4 ? p.getInt() : -1;
                int result = battery < 1 ? BATTERY_LOW : size < 0 || size > flashSize ? TOO_LARGE : OK;
                if (result == OK) {
                    firmware.reset();
                    expected = size;
                }
                answer(command, result);
                break;
            }
            case 3: {
                int offset = payload.length >= 4 ? p.getInt() : -1;
                int n = payload.length - 4;
                boolean fits = expected >= 0 && offset == firmware.size() && n <= packetSize && offset + n <= expected;
                if (fits) firmware.write(payload, 4, n);
                answer(command, fits ? OK : OUT_OF_ORDER);
                break;
            }
            case 4: {
                Matcher m = Pattern.compile("studio-(\\d{1,2}\\.\\d{1,2}\\.\\d{1,2})")
                        .matcher(new String(firmware.toByteArray(), StandardCharsets.ISO_8859_1));
                int result = expected < 0 || firmware.size() != expected ? OUT_OF_ORDER : !m.find() ? NO_VERSION : OK;
                if (result == OK) version = m.group(1);
                expected = -1;
                answer(command, result);
                break;
            }
            default: // no such step: no answer
        }
    }

    private void answer(byte command, int result) {
        answer(command, new byte[]{(byte) result});
    }

    private void answer(byte command, byte[] body) {
        byte[] frame = ByteBuffer.allocate(body.length + 5).put(UPGRADE).put((byte) (command | 0x80))
                .putShort((short) body.length).put(body).array();
        frame[frame.length - 1] = checksum(frame, 0, frame.length - 1);
        send(frame);
    }

    private static byte checksum(byte[] b, int from, int count) {
        int sum = 0;
        for (int i = from; i < from + count; i++) sum += b[i] & 0xFF;
        return (byte) sum;
    }

    private static final byte CONTROL = 0x08;
    private static final byte UPGRADE = (byte) 0xA5;
    private static final byte[] HEAD = {0x08, (byte) 0xEE, 0, 0, 0, 1};
}
