package com.octiplex.android.rtmp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Part of the stand-in for the octiplex Android-RTMP-Muxer library: the RTMP handshake, message
 * chunking and AMF0 command coding over one socket, shared by the stand-in muxer and the host's
 * RTMP end. Chunks are read in all four header forms; they are written with full headers.
 */
public class RtmpChunkStream {
    public static final int TYPE_SET_CHUNK_SIZE = 1;
    public static final int TYPE_VIDEO = 9;
    public static final int TYPE_COMMAND_AMF0 = 20;
    private static final int HANDSHAKE_SIZE = 1536;

    /** One reassembled RTMP message. */
    public static class Message {
        public int type;
        public int streamId;
        public long timestamp;
        public byte[] payload;
    }

    /** Header state of one incoming chunk stream. */
    private static class ChunkState {
        long timestamp;
        long delta;
        int length;
        int type;
        int streamId;
        boolean extended;
        ByteArrayOutputStream partial;
    }

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final Map<Integer, ChunkState> chunkStates = new HashMap<Integer, ChunkState>();
    private int inChunkSize = 128;
    private int outChunkSize = 128;

    public RtmpChunkStream(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    /** Version 3 handshake: C0 C1, S0 S1 S2, C2, where each side echoes the other's random block. */
    public void handshake(boolean client) throws IOException {
        byte[] own = new byte[HANDSHAKE_SIZE];
        new Random().nextBytes(own);
        for (int i = 0; i < 8; i++) {
            own[i] = 0;
        }
        byte[] peer = new byte[HANDSHAKE_SIZE];
        if (client) {
            out.write(3);
            out.write(own);
            out.flush();
        }
        int version = in.readUnsignedByte();
        if (version != 3) {
            throw new IOException("unsupported rtmp version " + version);
        }
        in.readFully(peer);
        if (!client) {
            out.write(3);
            out.write(own);
            out.write(peer);
            out.flush();
        }
        byte[] echo = new byte[HANDSHAKE_SIZE];
        in.readFully(echo);
        if (client) {
            out.write(peer);
            out.flush();
        }
    }

    public void setOutChunkSize(int size) throws IOException {
        writeMessage(2, TYPE_SET_CHUNK_SIZE, 0, 0, new byte[] {
            (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size });
        outChunkSize = size;
    }

    public synchronized void writeMessage(int csid, int type, int streamId, long timestamp, byte[] payload)
            throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(payload.length + 64);
        boolean extended = timestamp >= 0xFFFFFF;
        buf.write(csid);
        writeInt(buf, extended ? 0xFFFFFF : (int) timestamp, 3);
        writeInt(buf, payload.length, 3);
        buf.write(type);
        for (int i = 0; i < 4; i++) {
            buf.write(streamId >> (8 * i));
        }
        int offset = 0;
        do {
            if (offset > 0) {
                buf.write(0xC0 | csid);
            }
            if (extended) {
                writeInt(buf, (int) timestamp, 4);
            }
            int size = Math.min(outChunkSize, payload.length - offset);
            buf.write(payload, offset, size);
            offset += size;
        } while (offset < payload.length);
        out.write(buf.toByteArray());
        out.flush();
    }

    /** Reads chunks until one message is complete. Set Chunk Size messages are applied here too. */
    public Message readMessage() throws IOException {
        while (true) {
            int first = in.readUnsignedByte();
            int fmt = first >> 6;
            int csid = first & 0x3F;
            if (csid == 0) {
                csid = 64 + in.readUnsignedByte();
            } else if (csid == 1) {
                csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
            }
            ChunkState state = chunkStates.get(csid);
            if (state == null) {
                state = new ChunkState();
                chunkStates.put(csid, state);
            }
            if (fmt < 3) {
                long stamp = readInt(3);
                if (fmt < 2) {
                    state.length = (int) readInt(3);
                    state.type = in.readUnsignedByte();
                }
                if (fmt == 0) {
                    state.streamId = Integer.reverseBytes(in.readInt());
                }
                state.extended = stamp == 0xFFFFFF;
                if (state.extended) {
                    stamp = readInt(4);
                }
                if (fmt == 0) {
                    state.timestamp = stamp;
                    state.delta = 0;
                } else {
                    state.delta = stamp;
                }
            } else if (state.extended) {
                readInt(4);
            }
            if (state.partial == null) {
                state.partial = new ByteArrayOutputStream(state.length);
                if (fmt != 0) {
                    state.timestamp += state.delta;
                }
            }
            byte[] data = new byte[Math.min(inChunkSize, state.length - state.partial.size())];
            in.readFully(data);
            state.partial.write(data);
            if (state.partial.size() < state.length) {
                continue;
            }
            Message message = new Message();
            message.type = state.type;
            message.streamId = state.streamId;
            message.timestamp = state.timestamp;
            message.payload = state.partial.toByteArray();
            state.partial = null;
            if (message.type == TYPE_SET_CHUNK_SIZE) {
                inChunkSize = (int) (((message.payload[0] & 0x7FL) << 24) | ((message.payload[1] & 0xFF) << 16)
                    | ((message.payload[2] & 0xFF) << 8) | (message.payload[3] & 0xFF));
                continue;
            }
            return message;
        }
    }

    /** Sends an AMF0 command made of strings, numbers, booleans, nulls and maps (objects). */
    public void writeCommand(int csid, int streamId, Object... values) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (Object value : values) {
            writeAmf(buf, value);
        }
        writeMessage(csid, TYPE_COMMAND_AMF0, streamId, 0, buf.toByteArray());
    }

    /** Decodes the AMF0 values of a command message: String, Double, Boolean, null or Map. */
    public static List<Object> readCommand(byte[] payload) throws IOException {
        DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(payload));
        List<Object> values = new ArrayList<Object>();
        while (data.available() > 0) {
            values.add(readAmf(data, data.readUnsignedByte()));
        }
        return values;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private long readInt(int bytes) throws IOException {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value = (value << 8) | in.readUnsignedByte();
        }
        return value;
    }

    private static void writeInt(ByteArrayOutputStream buf, int value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            buf.write(value >> (8 * i));
        }
    }

    private static void writeAmf(ByteArrayOutputStream buf, Object value) {
        if (value == null) {
            buf.write(5);
        } else if (value instanceof Number) {
            buf.write(0);
            writeInt(buf, (int) (Double.doubleToLongBits(((Number) value).doubleValue()) >>> 32), 4);
            writeInt(buf, (int) Double.doubleToLongBits(((Number) value).doubleValue()), 4);
        } else if (value instanceof Boolean) {
            buf.write(1);
            buf.write(((Boolean) value) ? 1 : 0);
        } else if (value instanceof Map) {
            buf.write(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeUtf(buf, entry.getKey().toString());
                writeAmf(buf, entry.getValue());
            }
            writeInt(buf, 9, 3);
        } else {
            buf.write(2);
            writeUtf(buf, value.toString());
        }
    }

    private static void writeUtf(ByteArrayOutputStream buf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeInt(buf, bytes.length, 2);
        buf.write(bytes, 0, bytes.length);
    }

    private static Object readAmf(DataInputStream data, int marker) throws IOException {
        switch (marker) {
            case 0:
                return data.readDouble();
            case 1:
                return data.readUnsignedByte() != 0;
            case 2:
                return data.readUTF();
            case 5:
            case 6:
                return null;
            case 8:
                data.readInt();
                // an ECMA array continues as an object
            case 3:
                Map<String, Object> object = new LinkedHashMap<String, Object>();
                while (true) {
                    String key = data.readUTF();
                    int next = data.readUnsignedByte();
                    if (key.isEmpty() && next == 9) {
                        return object;
                    }
                    object.put(key, readAmf(data, next));
                }
            default:
                throw new IOException("unsupported amf0 marker " + marker);
        }
    }
}
