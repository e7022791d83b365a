package com.caldatro.app.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.widget.TextView;

import com.caldatro.app.AppHarness;
import com.caldatro.app.MainActivity;
import com.caldatro.monarch.workerapp.R;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest extends AppHarness {

    /** The profile screen, reached from the messages tab, with its data and picture loaded. */
    private static MainActivity openProfile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.waitFor(() -> true);
        main.findViewById(R.id.ic_messages).performClick();
        main.findViewById(R.id.profile).performClick();
        AppHarness.waitFor(() -> ((ImageView) main.findViewById(R.id.profileUserPicture)).getDrawable() != null
                && ((TextView) main.findViewById(R.id.profileEmail)).length() > 0);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static byte[] serverPicture() {
        JsonObject user = AppHarness.server().getState().getAsJsonArray("users").get(0).getAsJsonObject();
        return Base64.getDecoder().decode(user.get("picture").getAsString());
    }

    /** J26: the profile shows the worker's data and picture; an edit is saved on the server and shown. */
    @Test
    public void showProfileAndEditIt() throws IOException {
        AppHarness.logIn();
        MainActivity main = openProfile();
        assertEquals("alex.morgan", text(main, R.id.profileUsername));
        assertEquals("alex.morgan@example.com", text(main, R.id.profileEmail));
        assertEquals("+44 7700 900123", text(main, R.id.profilePhoneNumber));
        assertEquals("14 Canal Street, Manchester M1 3HE", text(main, R.id.profileAddress));
        assertArrayEquals(serverPicture(), Files.readAllBytes(new File(main.getFilesDir(), "picture.jpg").toPath()));

        main.findViewById(R.id.profileEditButton).performClick();
        assertEquals("Alex", text(main, R.id.profileEditorFirstName));
        ((TextView) main.findViewById(R.id.profileEditorPhone)).setText("+44 7700 900999");
        main.findViewById(R.id.profileEditorSaveButton).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.profilePhoneNumber) != null
                && text(main, R.id.profilePhoneNumber).equals("+44 7700 900999"));

        JsonObject user = AppHarness.server().getState().getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals("+44 7700 900999", user.get("phone").getAsString());
        assertEquals("Alex", user.get("firstName").getAsString());
    }

    /** Once cached in picture.jpg, the picture is shown from the file and not downloaded again. */
    @Test
    public void cachedPictureIsNotDownloadedAgain() throws IOException {
        AppHarness.logIn();
        byte[] first = serverPicture();
        MainActivity main = openProfile();
        main.finish();
        AppHarness.server().getState().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("picture", "/9j/4AAQSkZJRg==");

        main = openProfile();
        AppHarness.waitFor(() -> true);
        assertNotNull(((ImageView) main.findViewById(R.id.profileBackground)).getDrawable());
        assertArrayEquals(first, Files.readAllBytes(new File(main.getFilesDir(), "picture.jpg").toPath()));
    }
}
