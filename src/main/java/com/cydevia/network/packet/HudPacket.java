package com.cydevia.network.packet;

import android.util.Log;

import com.cydevia.network.packet.command.BluetoothConnectionCommandPacket;
import com.cydevia.network.packet.command.BluetoothDeviceListCommandPacket;
import com.cydevia.network.packet.command.BluetoothEnableCommandPacket;
import com.cydevia.network.packet.command.BluetoothScanCommandPacket;
import com.cydevia.network.packet.command.BrightnessModeCommandPacket;
import com.cydevia.network.packet.command.CydeviaCastMinBrightnessCommandPacket;
import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.command.DayTimeBrightnessCommandPacket;
import com.cydevia.network.packet.command.DisplayBrightnessCommandPacket;
import com.cydevia.network.packet.command.DisplayNavigationThemeCommandPacket;
import com.cydevia.network.packet.command.DisplayNotificationCommandPacket;
import com.cydevia.network.packet.command.DisplayNotificationInitSettingCommandPacket;
import com.cydevia.network.packet.command.DisplayNotificationSettingCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedColorCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedGaugeCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedUintsCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedWarningCommandPacket;
import com.cydevia.network.packet.command.DisplayThemeCommandPacket;
import com.cydevia.network.packet.command.DisplayTimeAmPmCommandPacket;
import com.cydevia.network.packet.command.DisplayTimeCommandPacket;
import com.cydevia.network.packet.command.FullScreenCommandPacket;
import com.cydevia.network.packet.command.GpsSignalWeekCommandPacket;
import com.cydevia.network.packet.command.HudDisconnectCommandPacket;
import com.cydevia.network.packet.command.HudHotspotBasebandCommandPacket;
import com.cydevia.network.packet.command.HudResetCommandPacket;
import com.cydevia.network.packet.command.KeepAliveCommandPacket;
import com.cydevia.network.packet.command.KeyStoneCommandPacket;
import com.cydevia.network.packet.command.LayoutSizeCommandPacket;
import com.cydevia.network.packet.command.ManualBrightnessCommandPacket;
import com.cydevia.network.packet.command.MinBrightnessCommandPacket;
import com.cydevia.network.packet.command.NightTimeBrightnessCommandPacket;
import com.cydevia.network.packet.command.NotiTimeoutCommandPacket;
import com.cydevia.network.packet.command.OBDIICheckConnectCommandPacket;
import com.cydevia.network.packet.command.OBDIICommandPacket;
import com.cydevia.network.packet.command.OBDIICustomItemCommandPacket;
import com.cydevia.network.packet.command.OBDIIRegisterCommandPacket;
import com.cydevia.network.packet.command.OBDIIRequestVersionCommandPacket;
import com.cydevia.network.packet.command.ScreenOrientationCommandPacket;
import com.cydevia.network.packet.command.SoftMinBrightnessCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCancelCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCommandPacket;
import com.cydevia.network.packet.command.SoundVolumeCommandPacket;
import com.cydevia.network.packet.command.SpeedCorrectionCommandPacket;
import com.cydevia.network.packet.command.SpeedDemoCommandPacket;
import com.cydevia.network.packet.command.SystemTimeCommandPacket;
import com.cydevia.network.packet.command.TBTOneNaviDataCommandPacket;
import com.cydevia.network.packet.command.TBTTmapDataCommandPacket;
import com.cydevia.network.packet.command.UartConnectionCheckCommandPacket;
import com.cydevia.network.packet.command.WifiSTAModeCommandPacket;
import com.cydevia.network.packet.command.WifiSTAStatusCommandPacket;
import com.cydevia.network.packet.event.BluetoothConnectionEventPacket;
import com.cydevia.network.packet.event.BluetoothDeviceFoundEventPacket;
import com.cydevia.network.packet.event.BluetoothDeviceListEventPacket;
import com.cydevia.network.packet.event.BluetoothStatusEventPacket;
import com.cydevia.network.packet.event.CydeviaAppConnectionEventPacket;
import com.cydevia.network.packet.event.CydeviaAppStartEventPacket;
import com.cydevia.network.packet.event.HudVersionEventPacket;
import com.cydevia.network.packet.event.OBDIIStatusEventPacket;
import com.cydevia.network.packet.event.OBDIIVersionEventPacket;
import com.cydevia.network.packet.event.SoftwareUpdateEventPacket;
import com.cydevia.network.packet.event.UartConnectionEventPacket;
import com.cydevia.network.packet.event.WifiSTAStatusEventPacket;
import com.cydevia.network.packet.notification.InComingCallNotificationPacket;
import com.cydevia.network.packet.notification.MusicNotificationPacket;
import com.cydevia.network.packet.notification.SocialNotificationPacket;
import com.cydevia.packet.internal.BacklightAdjustPacket;
import com.cydevia.packet.internal.LcdModePacket;
import com.cydevia.packet.internal.SoundTestPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Root of every packet on the HUD link. One frame carries one packet: the type byte, the id byte,
 * the payload length as a 2-byte big-endian unsigned value, then the payload that appendPayload
 * writes. (type, id) is unique per direction only, so a frame is decoded against the registry of
 * its direction: commands (phone to HUD, with the notification and internal packets) or events
 * (HUD to phone). Each class fixes its own (type, id) in its constructor; the registries read them
 * from one instance of each class.
 */
public abstract class HudPacket {

    private static final String TAG = "HudPacket";

    /**
     * Type, id and the 2-byte payload length.
     */
    public static final int HEADER_SIZE = 4;

    private static final Map<Integer, Class<? extends HudPacket>> COMMANDS = registry(
            SystemTimeCommandPacket.class, DisplayBrightnessCommandPacket.class,
            BrightnessModeCommandPacket.class, DayTimeBrightnessCommandPacket.class,
            NightTimeBrightnessCommandPacket.class, MinBrightnessCommandPacket.class,
            ManualBrightnessCommandPacket.class, CydeviaCastMinBrightnessCommandPacket.class,
            SoftMinBrightnessCommandPacket.class, KeyStoneCommandPacket.class,
            SoundVolumeCommandPacket.class, UartConnectionCheckCommandPacket.class,
            CydeviaModeCommandPacket.class, FullScreenCommandPacket.class,
            SpeedDemoCommandPacket.class, NotiTimeoutCommandPacket.class,
            DisplaySpeedCommandPacket.class, DisplayTimeCommandPacket.class,
            DisplaySpeedUintsCommandPacket.class, DisplayNotificationCommandPacket.class,
            DisplayNotificationInitSettingCommandPacket.class,
            DisplayNotificationSettingCommandPacket.class, DisplaySpeedWarningCommandPacket.class,
            DisplaySpeedColorCommandPacket.class, DisplayThemeCommandPacket.class,
            DisplaySpeedGaugeCommandPacket.class, DisplayNavigationThemeCommandPacket.class,
            DisplayTimeAmPmCommandPacket.class, SoftwareUpdateCommandPacket.class,
            SoftwareUpdateCancelCommandPacket.class, GpsSignalWeekCommandPacket.class,
            HudDisconnectCommandPacket.class, HudResetCommandPacket.class,
            LayoutSizeCommandPacket.class, KeepAliveCommandPacket.class,
            WifiSTAModeCommandPacket.class, WifiSTAStatusCommandPacket.class,
            TBTOneNaviDataCommandPacket.class, TBTTmapDataCommandPacket.class,
            OBDIICommandPacket.class, OBDIIRegisterCommandPacket.class,
            OBDIIRequestVersionCommandPacket.class, OBDIICheckConnectCommandPacket.class,
            SpeedCorrectionCommandPacket.class, OBDIICustomItemCommandPacket.class,
            BluetoothEnableCommandPacket.class, BluetoothConnectionCommandPacket.class,
            BluetoothScanCommandPacket.class, BluetoothDeviceListCommandPacket.class,
            HudHotspotBasebandCommandPacket.class, ScreenOrientationCommandPacket.class,
            InComingCallNotificationPacket.class, SocialNotificationPacket.class,
            MusicNotificationPacket.class,
            BacklightAdjustPacket.class, SoundTestPacket.class, LcdModePacket.class);

    private static final Map<Integer, Class<? extends HudPacket>> EVENTS = registry(
            UartConnectionEventPacket.class, BluetoothStatusEventPacket.class,
            BluetoothConnectionEventPacket.class, BluetoothDeviceFoundEventPacket.class,
            BluetoothDeviceListEventPacket.class, CydeviaAppStartEventPacket.class,
            CydeviaAppConnectionEventPacket.class, SoftwareUpdateEventPacket.class,
            HudVersionEventPacket.class, OBDIIStatusEventPacket.class,
            OBDIIVersionEventPacket.class, WifiSTAStatusEventPacket.class);

    private final byte type;
    private final byte id;

    protected HudPacket(byte type, byte id) {
        this.type = type;
        this.id = id;
    }

    /**
     * Not getType(): some packets already have a getType() for a payload field.
     */
    public final byte getPacketType() {
        return type;
    }

    public final byte getPacketId() {
        return id;
    }

    protected abstract void appendPayload(DataOutputStream os) throws Exception;

    /**
     * @param is the payload, or null when the frame has none
     * @return false when the payload could not be read
     */
    public abstract boolean parsePayload(DataInputStream is);

    /**
     * Serializes the whole frame, header and payload, at the time of the call.
     *
     * @throws Exception what appendPayload throws, or when the payload exceeds 65535 bytes
     */
    public final byte[] toFrame() throws Exception {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(payload);
        appendPayload(dos);
        dos.flush();
        if (payload.size() > 0xFFFF) {
            throw new IllegalArgumentException("payload too long : " + payload.size());
        }

        ByteArrayOutputStream frame = new ByteArrayOutputStream(HEADER_SIZE + payload.size());
        DataOutputStream fos = new DataOutputStream(frame);
        fos.writeByte(type);
        fos.writeByte(id);
        fos.writeShort(payload.size());
        payload.writeTo(fos);
        fos.flush();
        return frame.toByteArray();
    }

    /**
     * Length of the whole frame that starts at offset, read from its header. The caller must
     * hold at least HEADER_SIZE bytes from offset.
     */
    private static int getFrameLength(byte[] buffer, int offset) {
        return HEADER_SIZE + (((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF));
    }

    /**
     * Removes every complete frame from the front of received bytes and returns them in order; an
     * incomplete frame at the end stays in received for the next bytes. A write or notification may
     * hold part of a frame, or the end of one and the start of the next.
     */
    public static List<byte[]> takeFrames(ByteArrayOutputStream received) {
        List<byte[]> frames = new ArrayList<>();
        byte[] buffer = received.toByteArray();
        int offset = 0;
        while (buffer.length - offset >= HEADER_SIZE) {
            int length = getFrameLength(buffer, offset);
            if (buffer.length - offset < length) {
                break;
            }
            frames.add(Arrays.copyOfRange(buffer, offset, offset + length));
            offset += length;
        }
        received.reset();
        received.write(buffer, offset, buffer.length - offset);
        return frames;
    }

    /**
     * Decodes one frame received from the HUD into a new event packet.
     *
     * @return null for an unknown (type, id), a length that does not match, or a failed parse
     */
    public static HudPacket decodeEvent(byte[] frame) {
        return decode(frame, EVENTS);
    }

    /**
     * Decodes one frame written by the phone (command, notification or internal packet).
     *
     * @return null for an unknown (type, id), a length that does not match, or a failed parse
     */
    public static HudPacket decodeCommand(byte[] frame) {
        return decode(frame, COMMANDS);
    }

    private static HudPacket decode(byte[] frame, Map<Integer, Class<? extends HudPacket>> registry) {
        if (frame == null || frame.length < HEADER_SIZE || getFrameLength(frame, 0) != frame.length) {
            Log.w(TAG, "bad frame length");
            return null;
        }

        Class<? extends HudPacket> clz = registry.get(key(frame[0], frame[1]));
        if (clz == null) {
            Log.w(TAG, "unknown packet type : " + frame[0] + ", id : " + frame[1]);
            return null;
        }

        try {
            HudPacket packet = clz.getDeclaredConstructor().newInstance();
            DataInputStream dis = null;
            if (frame.length > HEADER_SIZE) {
                dis = new DataInputStream(new ByteArrayInputStream(frame, HEADER_SIZE, frame.length - HEADER_SIZE));
            }
            if (!packet.parsePayload(dis)) {
                Log.w(TAG, "parsePayload failed : " + clz.getSimpleName());
                return null;
            }
            return packet;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int key(byte type, byte id) {
        return ((type & 0xFF) << 8) | (id & 0xFF);
    }

    @SafeVarargs
    private static Map<Integer, Class<? extends HudPacket>> registry(Class<? extends HudPacket>... classes) {
        Map<Integer, Class<? extends HudPacket>> map = new HashMap<>();
        for (Class<? extends HudPacket> clz : classes) {
            try {
                HudPacket packet = clz.getDeclaredConstructor().newInstance();
                Class<? extends HudPacket> old = map.put(key(packet.type, packet.id), clz);
                if (old != null) {
                    throw new IllegalStateException(clz.getSimpleName() + " has the (type, id) of " + old.getSimpleName());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }
}
