/*
 * Tests MsgVoiceManager's recording, upload, download, playback, audio routing and cache jobs
 * under Robolectric. Setup clears the singleton and its cached folders, records the game's BGM
 * pause and resume, grants the microphone, and makes every media file report 2500 ms. record()
 * leaves a recording holding AUDIO, and upload() sends it to the server and returns the remote id.
 * Tests then play, download or clear, and watch the listener events, the BGM list and the files
 * under files/voice. Looper time is advanced with idle, and asynchronous jobs are awaited with
 * SdkTestEnv.idleUntil.
 */
package com.ixriza.sdk.voice.msgvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;

import com.ixriza.sdk.callback.voice.GameBgmCallback;
import com.ixriza.sdk.component.permission.PermissionActivity;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.standin.StandInServer;
import com.ixriza.testing.SdkTestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MsgVoiceManagerTest {
    /**
     * Every recording is overwritten with these 17 bytes, so sizes and downloaded content can be
     * compared exactly; two recordings total 34 bytes.
     */
    private static final byte[] AUDIO = "#!AMR\nvoice-bytes".getBytes(StandardCharsets.UTF_8);

    /**
     * The pause and resume calls the manager makes to the game's background music, in order.
     */
    private final List<String> bgm = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        SdkTestEnv.initSdk();
        server = SdkTestEnv.server();
        // Clears the static instance and folder fields. getInstance then builds a new manager and
        // works out its folders again for this test's application.
        for (String name : new String[]{"instance", "rootDir", "localDir", "remoteDir"}) {
            Field field = MsgVoiceManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        IxriZaCore.setGameBgmCallback(new GameBgmCallback() {
            @Override
            public void onPause() {
                bgm.add("pause");
            }

            @Override
            public void onResume() {
                bgm.add("resume");
            }
        });
        // Granted by default so recording starts at once; the permission test denies it again.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every media source reports 2500 ms and no preparation delay. Playback of any voice
        // therefore ends after 2500 ms of looper time, and getVoiceDuration answers 2.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static MsgVoiceManager voice() {
        return MsgVoiceManager.getInstance();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static File localFile(String id) {
        return new File(app().getFilesDir(), "voice/local/" + id + ".amr");
    }

    /**
     * A negative ratio marks the end of capture, and any other ratio is a microphone level.
     */
    private final MsgVoiceCallback.OnCaptureListener capture = new MsgVoiceCallback.OnCaptureListener() {
        @Override
        public void onFailed(int code) {
            events.add("failed " + code);
        }

        @Override
        public void onCaptureAutoStop(String id, int ms) {
            events.add("autostop " + id);
        }

        @Override
        public void onProgress(float ratio, int ms) {
            events.add(ratio < 0 ? "end" : "mic");
        }
    };

    /**
     * Playback follows the same rule: a negative ratio marks the end.
     */
    private final MsgVoiceCallback.OnProgressListener playback = (ratio, current) ->
            events.add(ratio < 0 ? "played" : "playing");

    /** A recorded voice holding AUDIO, as the recorder leaves it. */
    private String record() throws Exception {
        // Starting and stopping pauses and resumes the music once. The file is then overwritten,
        // so its content is AUDIO whatever the recorder wrote.
        voice().startRecording(capture);
        String id = voice().stopRecording();
        Files.write(localFile(id).toPath(), AUDIO);
        return id;
    }

    /**
     * Returns the remote id the server gives the upload, or "failed" if the upload reports
     * failure. The one-element array lets the callback set a value the method can return.
     */
    private String upload(String localId) {
        String[] remote = new String[1];
        voice().uploadLocalVoice(localId, (ok, file, talk) -> remote[0] = ok ? talk : "failed");
        SdkTestEnv.idleUntil(() -> remote[0] != null);
        return remote[0];
    }

    @Test
    public void recordReportsMicLevelUntilStopped() {
        voice().startRecording(capture);
        assertTrue(voice().isRecording());
        // Starting a recording pauses the game's music straight away.
        assertEquals(Arrays.asList("pause"), bgm);
        idle(300);
        // 300 ms of looper time is enough for at least one microphone level to arrive.
        assertTrue(events.contains("mic"));

        String id = voice().stopRecording();
        // Recording ids start with "local", and the file exists as soon as recording stops.
        assertTrue(id.startsWith("local"));
        assertTrue(localFile(id).exists());
        assertFalse(voice().isRecording());
        assertFalse("listener is cleared before stopping", events.contains("end"));
        assertEquals(Arrays.asList("pause", "resume"), bgm);
    }

    @Test
    public void recordStopsItselfAtTheLimit() {
        voice().startRecording(capture);
        // Recording is still on at 60000 ms and has stopped itself by 60600 ms, so the limit falls
        // between the two.
        idle(60_000);
        assertTrue(voice().isRecording());
        idle(600);
        assertFalse(voice().isRecording());
        // After an automatic stop, stopRecording still returns the id, the same one the autostop
        // event carried.
        String id = voice().stopRecording();
        assertTrue(events.contains("autostop " + id));
        assertEquals(Arrays.asList("pause", "resume"), bgm);
    }

    @Test
    public void cancelRecordingDeletesTheFile() {
        voice().startRecording(capture);
        // Starting a recording creates its file at once, and it is the only file in the folder.
        File[] files = new File(app().getFilesDir(), "voice/local").listFiles();
        assertEquals(1, files.length);
        voice().cancelRecording();
        assertFalse(files[0].exists());
        // After a cancel there is no recording left to stop, so the id is null.
        assertNull(voice().stopRecording());
    }

    @Test
    public void recordWithoutPermissionAsksAndReportsDenial() {
        // With the permission denied, startRecording does not record; it starts PermissionActivity
        // to ask instead.
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        voice().startRecording(capture);
        assertFalse(voice().isRecording());

        Intent request = shadowOf(app()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked);
        // Answering the request with a denial reports failure code 1 to the capture listener and
        // finishes the permission activity.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failed 1"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uploadedVoicePlaysFromItsLocalRecording() throws Exception {
        String localId = record();
        String remoteId = upload(localId);
        // The server stored the upload under its remote id with the full 17 bytes.
        assertEquals(AUDIO.length, server.records("voice-upload").stream()
                .filter(r -> r.get("fileid").getAsString().equals(remoteId)).findFirst().get().get("size").getAsInt());

        assertTrue(voice().play(remoteId, playback));
        assertTrue(voice().isBusy());
        // The remote id plays from the local recording it was uploaded from, so no remote file is
        // fetched.
        assertFalse("no download needed", new File(voice().getRemoteFilePath(remoteId)).exists());
    }

    @Test
    public void downloadFetchesTheStoredVoiceWithASignedRequest() throws Exception {
        String remoteId = upload(record());
        // Clearing the cache removes the local copy, so the voice must come back through a
        // download.
        voice().clearCache(ok -> events.add("cleared " + ok));
        SdkTestEnv.idleUntil(() -> events.contains("cleared true"));

        List<String> results = new ArrayList<>();
        assertTrue(voice().downloadVoice(remoteId, (ok, file, talk) -> results.add(ok + " " + file + " " + talk)));
        SdkTestEnv.idleUntil(() -> !results.isEmpty());
        // The result is success, then the file id and the voice id, both equal to the remote id.
        assertEquals(Arrays.asList("true " + remoteId + " " + remoteId), results);
        // The downloaded file holds exactly the uploaded bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(voice().getRemoteFilePath(remoteId)).toPath()));
    }

    @Test
    public void playLocalVoiceReportsVolumeThenEnd() throws Exception {
        String id = record();
        // record() already paused and resumed the music once, so the list is cleared to check only
        // playback's calls.
        bgm.clear();
        assertTrue(voice().play(id, playback));
        assertEquals(id, voice().getPlayingId());
        assertTrue(voice().isBusy());
        // 500 ms in, a volume report has arrived. By 3000 ms, past the 2500 ms length, the end has
        // been reported and the player is free.
        idle(500);
        assertTrue(events.contains("playing"));
        idle(2500);
        assertTrue(events.contains("played"));
        assertFalse(voice().isBusy());
        // The playing id is empty, not null, when nothing is playing.
        assertEquals("", voice().getPlayingId());
        assertEquals(Arrays.asList("pause", "resume"), bgm);
    }

    @Test
    public void playRemoteVoiceDownloadsFirst() throws Exception {
        String remoteId = upload(record());
        voice().clearCache(null);
        // clearCache accepts a null listener, so the test waits for the voice folder to disappear
        // instead.
        SdkTestEnv.idleUntil(() -> !new File(app().getFilesDir(), "voice").exists());

        assertTrue(voice().play(remoteId, playback));
        // The manager is busy while the download runs, before any playback starts.
        assertTrue("waiting for the download", voice().isBusy());
        SdkTestEnv.idleUntil(() -> events.contains("playing"));
        assertEquals(remoteId, voice().getPlayingId());
        assertTrue(new File(voice().getRemoteFilePath(remoteId)).exists());
    }

    @Test
    public void stopPlaybackEndsWithoutCallingTheListener() throws Exception {
        assertTrue(voice().play(record(), playback));
        // Stopping frees the player at once, and no end event comes even after the 2500 ms length
        // has passed.
        voice().stopPlayback();
        assertFalse(voice().isBusy());
        assertEquals("", voice().getPlayingId());
        idle(3000);
        assertFalse(events.contains("played"));
    }

    @Test
    public void audioRouteFollowsCallsAndProximity() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5 lets a reading of 0 count as near and 5 as far.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);

        voice().useEarpiece();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        voice().useSpeaker();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        voice().disableSpeaker();
        assertFalse(audio.isSpeakerphoneOn());

        // The manager itself is the proximity sensor's listener.
        assertTrue(shadowOf(sensors).hasListener(voice(), proximity));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        // A near reading while nothing is playing does not switch to communication mode.
        assertFalse("near while idle keeps the route", audio.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        voice().play(record(), playback);
        // During playback, a near reading switches to MODE_IN_COMMUNICATION, and a far reading
        // turns the speaker back on.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void infoAndCacheJobs() throws Exception {
        String localId = record();
        String remoteId = upload(localId);
        String otherId = record();
        // The 2500 ms that every file reports comes back as 2.
        assertEquals(2, voice().getVoiceDuration(localId));
        assertTrue(voice().isVoiceCached(localId));
        assertFalse("remote ids are not checked", voice().isVoiceCached(remoteId));
        // The remote path is built without checking that the id exists: x gives
        // files/voice/remote/x.amr.
        assertEquals(new File(app().getFilesDir(), "voice/remote/x.amr").getPath(), voice().getRemoteFilePath("x"));

        long[] size = {-1};
        voice().getCacheSize(s -> size[0] = s);
        SdkTestEnv.idleUntil(() -> size[0] >= 0);
        // Two local recordings of 17 bytes each give 34; the upload adds no remote copy.
        assertEquals(2L * AUDIO.length, size[0]);

        // the remote id takes its local recording and marker with it; an empty entry fails the call
        voice().clearCacheFiles(new ArrayList<>(Arrays.asList(remoteId, "")), ok -> events.add("files " + ok));
        SdkTestEnv.idleUntil(() -> events.contains("files false"));
        assertFalse(localFile(localId).exists());
        assertFalse(new File(app().getFilesDir(), "voice/local/" + remoteId).exists());
        // The other recording is left untouched.
        assertTrue(localFile(otherId).exists());

        voice().clearCache(ok -> events.add("cache " + ok));
        SdkTestEnv.idleUntil(() -> events.contains("cache true"));
        // clearCache removes the whole voice folder.
        assertFalse(new File(app().getFilesDir(), "voice").exists());

        voice().downloadVoice("unknown", (ok, file, talk) -> events.add("dropped"));
        // Drops the first listener before its download answers, so only the second listener hears
        // the result.
        voice().clearPendingListeners();
        voice().downloadVoice("unknown", (ok, file, talk) -> events.add("answered"));
        SdkTestEnv.idleUntil(() -> events.contains("answered"));
        assertFalse(events.contains("dropped"));
    }

    @Test
    public void idsLeavingTheVoiceFolderAreRefused() throws Exception {
        // A file just outside the voice folder, which every refused call below must leave in
        // place.
        Files.write(new File(app().getFilesDir(), "secret.amr").toPath(), AUDIO);
        String escape = "local/../../../secret";
        // Ids whose path would leave the voice folder are refused: play and download return false,
        // the duration is 0, the remote path is null, and cached is false.
        assertFalse(voice().play(escape, playback));
        assertEquals(0, voice().getVoiceDuration(escape));
        assertFalse(voice().isVoiceCached(escape));
        assertNull(voice().getRemoteFilePath("../../secret"));
        assertFalse(voice().downloadVoice("../../secret", null));
        assertFalse(voice().play("../../secret", playback));
        List<String> results = new ArrayList<>();
        // The upload reports failure at once, with no looper work needed.
        voice().uploadLocalVoice(escape, (ok, file, talk) -> results.add(ok + " " + talk));
        assertEquals(Arrays.asList("false null"), results);
        voice().clearCacheFiles(new ArrayList<>(Arrays.asList(escape)), ok -> events.add("cleared " + ok));
        // Clearing such an id reports false, and the file outside the folder still exists
        // afterwards.
        SdkTestEnv.idleUntil(() -> events.contains("cleared false"));
        assertTrue(new File(app().getFilesDir(), "secret.amr").exists());
    }

    @Test
    public void unknownRemoteVoiceFailsAndFreesThePlayer() {
        List<String> results = new ArrayList<>();
        // A download for an id the server does not have reports false, a null file, and the id.
        voice().downloadVoice("unknown", (ok, file, talk) -> results.add(ok + " " + file + " " + talk));
        // play accepts the id and stays busy while the download runs; the failed download then
        // frees the player.
        assertTrue(voice().play("unknown", playback));
        assertTrue(voice().isBusy());
        SdkTestEnv.idleUntil(() -> !results.isEmpty() && !voice().isBusy());
        assertEquals(Arrays.asList("false null unknown"), results);
    }

    @Test
    public void switchingVoicesKeepsTheNewIdAndDropsTheOldDownload() throws Exception {
        String first = record();
        String second = record();
        voice().play(first, playback);
        voice().play(second, playback);
        // The later play replaces the first, and its id becomes the playing id.
        assertEquals(second, voice().getPlayingId());

        String remoteId = upload(record());
        voice().clearCache(null);
        SdkTestEnv.idleUntil(() -> !new File(app().getFilesDir(), "voice").exists());
        String third = record();
        // The remote id needs a download, and playing the local third voice starts before that
        // download finishes.
        assertTrue(voice().play(remoteId, playback));
        voice().play(third, playback);
        SdkTestEnv.idleUntil(() -> new File(voice().getRemoteFilePath(remoteId)).exists());
        // The pause and idle(0) give the finished download's remaining callbacks a chance to run
        // before the check.
        Thread.sleep(200);
        idle(0);
        assertEquals("the finished download does not replace the voice playing", third, voice().getPlayingId());
    }
}
