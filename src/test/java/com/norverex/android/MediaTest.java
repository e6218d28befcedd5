/*
 * Robolectric tests drive a ChatActivity signed in as ada, while bob's side is a raw stream that
 * the test reads and writes packet by packet. openChat must run first: it creates the two
 * contacts, calls rawSignIn for bob and signIn for ada, and fills the fields mBob, mBobContact and
 * mList that newest, bobReceives and tap depend on. The picture test sends from the gallery (both
 * a file URI and a provider without a path column) and from the camera, then opens an incoming
 * picture and saves it. The voice test feeds a synthetic tone through ShadowAudioRecord, decodes
 * the sent Speex note with decode and compares it with the PCM played back.
 */
package com.norverex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import com.melmelia.norverex.controller.ContactListController;
import com.melmelia.norverex.controller.MessageController;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.message.MessageData;
import com.norverex.android.gui.activity.ImageViewActivity;
import com.norverex.android.gui.activity.chat.ChatActivity;
import com.norverex.stubs.ChatServer;
import com.norverex.stubs.WirePacket;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.talsalio.android.Constants;
import org.talsalio.android.Decompressor;

/** Pictures and voice notes between ada (the app) and bob (a second device written by hand). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends AppTestBase {

    /**
     * Bob's incoming stream from rawSignIn; bobReceives reads packets from it in order.
     */
    private InputStream mBob;
    /**
     * The contact that every MessageController call and chat intent in these tests targets.
     */
    private ContactData mBobContact;
    private ListView mList;

    private ActivityController<ChatActivity> openChat() throws Exception {
        ChatServer.makeContacts("ada", "bob");
        mBob = rawSignIn("bob", "pw");
        signIn("ada", "secret");
        // Takes the first private contact as bob.
        mBobContact = (ContactData) ContactListController.getInstance().getPrivateContacts().get(0);
        Intent chat = new Intent(mApp, ChatActivity.class).putExtra("BRIDGE_ID", mBobContact.getBridgeId())
                .putExtra("CONTACT_ID", mBobContact.getId());
        // setup() takes the activity through create, start and resume, so its list view exists on
        // the next line.
        ActivityController<ChatActivity> activity = Robolectric.buildActivity(ChatActivity.class, chat).setup();
        mList = activity.get().getListView();
        return activity;
    }

    /** The bytes of ada's newest message once the chat shows aRows messages (the history button heads the list). */
    private byte[] newest(int aRows) throws Exception {
        // For example, newest(1) waits for two rows: the history button and one message. The last
        // entry of getMessages is taken as the newest.
        waitFor(() -> mList.getAdapter().getCount() == aRows + 1);
        MessageData[] all = MessageController.getInstance().getMessages(mBobContact).toArray();
        return all[all.length - 1].getMessageBytes();
    }

    /** The next message bob's device receives, joined from its parts. */
    private byte[] bobReceives(String aType) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        WirePacket packet;
        // Non-MESG packets are skipped, and reading stops only at a MESG packet that carries a
        // LAST header. If two MESG parts arrive and only the second has LAST, the result is both
        // bodies joined. A part of another content type fails the assert.
        do {
            packet = WirePacket.read(mBob);
            if ("MESG".equals(packet.command)) {
                assertEquals(aType, packet.get("CONTENT-TYPE"));
                body.writeBytes(packet.body);
            }
        } while (!"MESG".equals(packet.command) || packet.get("LAST") == null);
        return body.toByteArray();
    }

    /** Taps a row of the chat as ListView hands it out. */
    private View tap(int aPosition) {
        // A null convertView makes the adapter build a fresh row, which is returned so the caller
        // can look inside it.
        View row = mList.getAdapter().getView(aPosition, null, mList);
        mList.performItemClick(row, aPosition, 0);
        return row;
    }

    @Test
    public void picturesFromGalleryAndCameraGoOutAndAnIncomingOneOpensAndSaves() throws Exception {
        ChatActivity chat = openChat().get();
        File picture = File.createTempFile("gallery", ".png");
        // A solid 800x600 bitmap saved as PNG stands as the gallery's pick.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chat.findViewById(R.id.gallery_btn).performClick();
        // Delivers the result to the intent the gallery button started, with the file URI as its
        // data.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // The bytes stored for the sent picture are compared with what bob gets as image/jpeg.
        // They are also kept so bob can send them back later.
        byte[] jpeg = newest(1);
        assertArrayEquals(jpeg, bobReceives("image/jpeg"));
        // a gallery whose provider has no file path column: the picture goes out from the URI's path
        Robolectric.setupContentProvider(NoPathProvider.class, "gallery");
        chat.findViewById(R.id.gallery_btn).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery" + picture.getPath())));
        assertArrayEquals(newest(2), bobReceives("image/jpeg"));

        chat.findViewById(R.id.camera_btn).performClick(); // shown: the environment found the camera
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera result carries no data, so the picture's bytes are written to the
        // EXTRA_OUTPUT file before RESULT_OK is delivered with a null intent.
        Files.write(new File(output.getPath()).toPath(), Files.readAllBytes(picture.toPath()));
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(newest(3), bobReceives("image/jpeg"));

        bobSends("image/jpeg", jpeg);
        newest(4);
        // Position 4 is bob's picture: position 0 is the history button and positions 1 to 3 are
        // ada's three sends.
        ImageView thumbnail = tap(4).findViewById(R.id.message);
        // The thumbnail must be loaded before the viewer intent is read.
        waitFor(() -> thumbnail.getDrawable() != null);
        Intent view = shadowOf(chat).getNextStartedActivity();
        File shown = new File(view.getStringExtra("IMAGE_FILEPATH"));
        assertArrayEquals(jpeg, Files.readAllBytes(shown.toPath()));
        Activity viewer = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
        shadowOf(viewer).clickMenuItem(R.id.menu_save_image);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The save lands under external storage in Norverex, with the file's .image suffix
        // replaced by .jpg.
        File saved = new File(Environment.getExternalStorageDirectory(), "Norverex/" + shown.getName().replace(".image", ".jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void voiceNoteIsRecordedInSpeexAndAnIncomingOnePlays() throws Exception {
        ActivityController<ChatActivity> chat = openChat();
        AtomicInteger recorded = new AtomicInteger(); // the microphone: a 440 Hz tone at the pace of 16 kHz 16-bit
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] aBuffer, int aOffset, int aSize, boolean aBlocking) {
                try {
                    // At 16 kHz and 16 bits there are 32 bytes per millisecond, so a 640-byte read
                    // sleeps 20 ms.
                    Thread.sleep(aSize / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < aSize / 2; i++) {
                    // The sample index continues from the bytes already recorded. pi*440*n/8000
                    // equals 2*pi*440*n/16000, a 440 Hz sine at amplitude 8000.
                    short sample = (short) (8000 * Math.sin(Math.PI * 440 * (recorded.get() / 2 + i) / 8000));
                    // Low byte first, then high byte: 16-bit little-endian PCM.
                    aBuffer[aOffset + 2 * i] = (byte) sample;
                    aBuffer[aOffset + 2 * i + 1] = (byte) (sample >> 8);
                }
                recorded.addAndGet(aSize);
                return aSize;
            }
        });
        // with an audio message still pending the press is refused, and the recorder it started is closed
        MessageController.getInstance().beginAudioMessage(mBobContact);
        chat.get().findViewById(R.id.voice_btn).performClick();
        Thread.sleep(300);
        int heard = recorded.get();
        Thread.sleep(300);
        // An unchanged count across the second 300 ms shows that the recorder started by the
        // refused press no longer reads.
        assertEquals(heard, recorded.get());
        // Starts the count again, so after the send it measures only the real note.
        recorded.set(0);

        chat.get().findViewById(R.id.voice_btn).performClick();
        // 12800 bytes is 400 ms of audio at 32 bytes per millisecond.
        waitFor(() -> recorded.get() >= 12800);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog hands the click on through the main looper
        byte[] note = bobReceives("audio/x-speex");
        byte[] pcm = decode(note);
        assertEquals(recorded.get(), pcm.length); // every recorded frame is in the note
        chat.pause().stop().restart().resume(); // leaving the chat keeps the sent note's row

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Gathers all PCM written to any AudioTrack while the incoming note plays.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.writeBytes(data));
        bobSends("audio/x-speex", note);
        newest(2);
        tap(2);
        waitFor(() -> played.size() >= pcm.length);
        // Playback may run past the decoded length, so only the first pcm.length bytes are
        // compared.
        assertArrayEquals(pcm, Arrays.copyOf(played.toByteArray(), pcm.length));
    }

    /** A picture provider that answers a query with a display name only. */
    public static class NoPathProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aArgs, String aOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            cursor.addRow(new Object[] { aUri.getLastPathSegment() });
            return cursor;
        }

        @Override
        public String getType(Uri aUri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri aUri, ContentValues aValues) {
            return null;
        }

        @Override
        public int delete(Uri aUri, String aSelection, String[] aArgs) {
            return 0;
        }

        @Override
        public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArgs) {
            return 0;
        }
    }

    /** Decodes a voice note (frames of a 2-byte little-endian length and the Speex bytes) to 16-bit PCM. */
    private static byte[] decode(byte[] aSpeex) {
        // Uses the wideband mode, and the PCM frame size comes from the decoder.
        Decompressor decoder = Decompressor.create(Constants.SPEEX_MODEID_WB);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] frame = new byte[decoder.getFrameByteSize()];
        // Each step skips the 2-byte length and the frame it gives. For example, bytes 0x26 0x00
        // give a length of 38, so the next frame starts 40 bytes on.
        for (int at = 0, length; at < aSpeex.length; at += 2 + length) {
            length = (aSpeex[at] & 0xff) | (aSpeex[at + 1] & 0xff) << 8;
            // Every frame must decode to a full PCM frame, so the output length is the frame count
            // times getFrameByteSize.
            assertEquals(frame.length, decoder.decomress(aSpeex, at + 2, length, frame, 0));
            pcm.writeBytes(frame);
        }
        decoder.close();
        return pcm.toByteArray();
    }
}
