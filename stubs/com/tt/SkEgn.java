package com.tt;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the speech-evaluation engine library and the scoring and licence servers behind
 * it, none of which can be had here. It keeps the library's calls and does plain work of its own:
 * a cloud engine runs sessions whose results are computed from the audio fed (its sound intensity
 * and duration, no pronunciation scores); the native engine and the serial-number call need a
 * licence that this stand-in cannot verify, so they always refuse.
 */
public class SkEgn {
    public static final int SKEGN_MESSAGE_TYPE_JSON = 1;

    /** Below this RMS level in dB a chunk of audio counts as silence for VAD. */
    private static final double SOUND_DB = 30;

    public interface skegn_callback {
        int run(byte[] id, int type, byte[] data, int size);
    }

    private static class Engine {
        final boolean vad;
        Session session;

        Engine(boolean vad) {
            this.vad = vad;
        }
    }

    private static class Session {
        byte[] id;
        JSONObject params;
        skegn_callback callback;
        long bytes;
    }

    private static final Map<Long, Engine> engines = new HashMap<>();
    private static long nextHandle = 1;

    /** A handle for a cloud cfg with both keys; 0 for anything else, the native engine included. */
    public static synchronized long skegn_new(String cfg, Context context) {
        try {
            JSONObject obj = new JSONObject(cfg);
            if (obj.optJSONObject("cloud") == null || obj.optString("appKey").isEmpty()
                    || obj.optString("secretKey").isEmpty()) {
                return 0;
            }
            JSONObject vad = obj.optJSONObject("vad");
            engines.put(nextHandle, new Engine(vad != null && vad.optInt("enable") == 1));
            return nextHandle++;
        } catch (JSONException e) {
            return 0;
        }
    }

    public static synchronized int skegn_start(long engine, String params, byte[] id, skegn_callback callback,
                                               Context context) {
        Engine e = engines.get(engine);
        try {
            JSONObject obj = new JSONObject(params);
            JSONObject request = obj.optJSONObject("request");
            if (e == null || request == null || request.optString("coreType").isEmpty()) {
                return -1;
            }
            Session session = new Session();
            session.id = UUID.randomUUID().toString().replace("-", "").getBytes(StandardCharsets.US_ASCII);
            session.params = obj;
            session.callback = callback;
            Arrays.fill(id, (byte) 0);
            System.arraycopy(session.id, 0, id, 0, session.id.length);
            e.session = session;
            return 0;
        } catch (JSONException ex) {
            return -1;
        }
    }

    /** Takes a chunk of 16-bit little-endian PCM and reports its sound intensity when asked to. */
    public static synchronized int skegn_feed(long engine, byte[] data, int size) {
        Engine e = engines.get(engine);
        if (e == null || e.session == null) {
            return -1;
        }
        Session session = e.session;
        session.bytes += size;
        double sum = 0;
        int samples = size / 2;
        for (int i = 0; i < samples; i++) {
            short sample = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double db = samples == 0 ? 0 : 20 * Math.log10(Math.max(1, Math.sqrt(sum / samples)));
        try {
            if (e.vad) {
                send(session, new JSONObject().put("vad_status", db > SOUND_DB ? 1 : 0)
                        .put("sound_intensity", (int) Math.round(db)));
            } else if (session.params.optInt("soundIntensityEnable") == 1) {
                send(session, new JSONObject().put("sound_intensity", db));
            }
        } catch (JSONException ex) {
            return -1;
        }
        return 0;
    }

    /** Ends the session with its one final result. */
    public static synchronized int skegn_stop(long engine) {
        Engine e = engines.get(engine);
        if (e == null || e.session == null) {
            return -1;
        }
        Session session = e.session;
        e.session = null;
        JSONObject request = session.params.optJSONObject("request");
        JSONObject audio = session.params.optJSONObject("audio");
        try {
            JSONObject result = new JSONObject();
            result.put("tokenId", new String(session.id, StandardCharsets.US_ASCII));
            result.put("coreType", request.getString("coreType"));
            if (request.has("refAudio")) {
                result.put("refAudio", request.get("refAudio"));
            } else {
                result.put("refText", request.opt("refText"));
            }
            if (session.bytes == 0) {
                result.put("error", "no audio was fed");
            } else {
                int bytesPerSecond = audio.optInt("sampleRate") * audio.optInt("channel") * audio.optInt("sampleBytes");
                result.put("result", new JSONObject().put("duration", (double) session.bytes / bytesPerSecond));
            }
            if (request.optInt("getParam") == 1) {
                result.put("params", session.params);
            }
            send(session, result);
        } catch (JSONException ex) {
            return -1;
        }
        return 0;
    }

    public static synchronized int skegn_cancel(long engine) {
        Engine e = engines.get(engine);
        if (e == null) {
            return -1;
        }
        e.session = null;
        return 0;
    }

    public static synchronized int skegn_delete(long engine) {
        return engines.remove(engine) == null ? -1 : 0;
    }

    /** Stands for the licence server, which never hands out a serial number or a provision here. */
    public static String skegn_get_serial_number(String request, Context context) {
        try {
            return new JSONObject().put("error", "licence server unavailable: request refused").toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static void send(Session session, JSONObject message) {
        byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
        session.callback.run(session.id, SKEGN_MESSAGE_TYPE_JSON, data, data.length);
    }
}
