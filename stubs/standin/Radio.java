package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.norlara.bluedvconnect.MMDVM;
import com.norlara.bluedvconnect.utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the D-STAR radio, a device, not rebuilt. Paired with the phone, it sits on
 * Robolectric's Bluetooth socket (the one socket that ShadowBluetoothDevice hands every caller)
 * and speaks the MMDVM serial protocol: GET_VERSION gets a version frame, GET_STATUS a status
 * frame with its D-STAR buffer space, SET_CONFIG, SET_MODE and SET_FREQ an ACK. It keeps every
 * frame it was sent, shows the slow-data text message of what it receives, can key up (header,
 * voice frames, end, as while its PTT is held) and can lose the link. When the phone closes the
 * link, the radio waits for the phone's next connection, as a radio does.
 */
public class Radio {
    public static final String MAC = "00:11:22:33:44:55";
    public static final String NAME = "Radio stand-in";
    public static final String VERSION = "Radio stand-in";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final List<byte[]> received = new CopyOnWriteArrayList<>();
    private volatile BluetoothSocket socket;
    private volatile Thread reader;
    private static volatile Radio paired;

    /**
     * Robolectric's Bluetooth socket (registered in robolectric.properties) that tells the radio
     * when the phone closes the link.
     */
    @Implements(BluetoothSocket.class)
    public static class Link extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket real;

        @Implementation
        protected void close() throws IOException {
            super.close();
            Radio radio = paired;
            if (radio != null && radio.socket == real) {
                radio.listenAgain();
            }
        }
    }

    /** Pairs the radio with the phone (needs the Bluetooth permission) and waits for the app. */
    public static Radio pair() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Radio radio = new Radio();
        radio.attach();
        paired = radio;
        return radio;
    }

    private void attach() throws IOException {
        BluetoothSocket mine = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(SERIAL_PORT);
        socket = mine;
        reader = new Thread(() -> listen(mine), "radio stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    /** The link drops at the radio's end; the next connect reaches it again on a new socket. */
    public void drop() throws IOException {
        BluetoothSocket old = socket;
        listenAgain();
        shadowOf(old).getInputStreamFeeder().close();
    }

    /** Leaves the socket of the last link and waits for the next connect on a new one. */
    private void listenAgain() throws IOException {
        Thread oldReader = reader;
        ShadowBluetoothDevice.reset();
        attach();
        oldReader.interrupt();
    }

    private void listen(BluetoothSocket mine) {
        PipedInputStream in = shadowOf(mine).getOutputStreamSink();
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (socket == mine) {
            int length;
            try {
                length = in.read(buffer);
            } catch (InterruptedIOException e) {
                return;
            } catch (IOException e) {
                // the thread that wrote last has ended and nothing is waiting: read again
                continue;
            }
            if (length < 0) {
                return;
            }
            pending.write(buffer, 0, length);
            byte[] data = pending.toByteArray();
            int start = 0;
            while (data.length - start >= 3) {
                int frameLength = data[start + 1] & 0xFF;
                if (data[start] != (byte) 0xE0 || frameLength < 3) {
                    start++;
                } else if (data.length - start >= frameLength) {
                    answer(Arrays.copyOfRange(data, start, start + frameLength));
                    start += frameLength;
                } else {
                    break;
                }
            }
            pending.reset();
            pending.write(data, start, data.length - start);
        }
    }

    private void answer(byte[] frame) {
        received.add(frame);
        int type = frame[2] & 0xFF;
        if (type == 0x00) {
            byte[] version = new byte[4 + VERSION.length()];
            version[0] = (byte) 0xE0;
            version[1] = (byte) version.length;
            version[3] = 1;
            System.arraycopy(VERSION.getBytes(), 0, version, 4, VERSION.length());
            send(version);
        } else if (type == 0x01) {
            // modes: D-STAR; state: D-STAR; no flags; D-STAR buffer space, the other modes none
            send(new byte[]{(byte) 0xE0, 12, 0x01, 0x01, 0x01, 0x00, 100, 0, 0, 0, 0, 0});
        } else if (type >= 0x02 && type <= 0x04) {
            send(new byte[]{(byte) 0xE0, 4, 0x70, (byte) type});
        }
    }

    private synchronized void send(byte[] frame) {
        try {
            shadowOf(socket).getInputStreamFeeder().write(frame);
            shadowOf(socket).getInputStreamFeeder().flush();
        } catch (IOException e) {
            System.out.println("radio stand-in: " + e);
        }
    }

    /**
     * PTT held: a D-STAR header from myCall/suffix to urCall, frames silent voice frames 20 ms
     * apart, then the end.
     */
    public void keyUp(String myCall, String suffix, String urCall, int frames) throws InterruptedException {
        String fields = "DIRECT  DIRECT  " + utils.rightPad(urCall, 8) + utils.rightPad(myCall, 8) + utils.rightPad(suffix, 4);
        byte[] header = new byte[44];
        header[0] = (byte) 0xE0;
        header[1] = 44;
        header[2] = 0x10;
        System.arraycopy(fields.getBytes(), 0, header, 6, 36);
        int crc = utils.crc16DSTAR(header, 3, 42);
        header[42] = (byte) crc;
        header[43] = (byte) (crc >> 8);
        send(header);
        for (int i = 0; i < frames; i++) {
            Thread.sleep(20);
            byte[] voice = new byte[15];
            voice[0] = (byte) 0xE0;
            voice[1] = 15;
            voice[2] = 0x11;
            System.arraycopy(i % 21 == 0 ? MMDVM.SYNC_FRAME_DATA_BYTES : MMDVM.NULL_FRAME_DATA_BYTES, 0, voice, 3, 12);
            send(voice);
        }
        send(new byte[]{(byte) 0xE0, 3, 0x13});
    }

    /** Every frame the radio was sent, oldest first. */
    public List<byte[]> received() {
        return received;
    }

    /** How many frames of that MMDVM type the radio was sent. */
    public long count(int type) {
        return received.stream().filter(frame -> (frame[2] & 0xFF) == type).count();
    }

    public void clear() {
        received.clear();
    }

    /** The text message the radio shows: the slow data of the voice frames after the last header. */
    public String message() {
        char[] text = new char[20];
        Arrays.fill(text, ' ');
        byte[] block = new byte[6];
        int half = -1;
        for (byte[] frame : received) {
            if (frame[2] == 0x10) {
                half = -1;
            } else if (frame[2] == 0x11 && frame[12] == 0x55 && frame[13] == 0x2D && frame[14] == 0x16) {
                half = 0;
            } else if (frame[2] == 0x11 && half >= 0) {
                block[half * 3] = (byte) (frame[12] ^ 0x70);
                block[half * 3 + 1] = (byte) (frame[13] ^ 0x4F);
                block[half * 3 + 2] = (byte) (frame[14] ^ 0x93);
                half ^= 1;
                if (half == 0 && (block[0] & 0xF0) == 0x40 && (block[0] & 0x0F) < 4) {
                    for (int i = 0; i < 5; i++) {
                        text[(block[0] & 0x0F) * 5 + i] = (char) block[i + 1];
                    }
                }
            }
        }
        return new String(text);
    }
}
