package com.belrazo.binder.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.vo.ContactVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Editing one's own profile through the first commit's presenter and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfilePresenterTest {

    static class Done implements Callbacks.Callback<Void> {
        boolean ok;

        @Override
        public void onCompleted(Void response) {
            ok = true;
        }

        @Override
        public void onError(int code, String msg) {
        }
    }

    static class Form implements EditProfileView {
        Contact shown;
        int saved;

        @Override
        public void showUser(Contact user) {
            shown = user;
        }

        @Override
        public void onProfileSaved() {
            saved++;
        }

        @Override
        public void refreshUser(Contact user) {
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String logIn() {
        String email = "me" + System.nanoTime() + "@example.com";
        AuthService auth = new AuthService();
        Done registered = new Done();
        auth.register2(email, null, "Ann", "Lee", "secret123", "UTC", registered);
        idle();
        Done loggedIn = new Done();
        auth.loginWithEmail2(email, "secret123", loggedIn);
        idle();
        assertTrue(registered.ok && loggedIn.ok);
        return email;
    }

    private static ContactVO edited(String email) {
        ContactVO user = new ContactVO();
        user.setFirstName("Anna");
        user.setLastName("Berg");
        user.setPhoneNum("+4912345");
        user.setEmail(email);
        user.setPosition("Engineer");
        return user;
    }

    @Test
    public void savedNamesAndTitleAreShownTheNextTime() {
        String email = logIn();
        Form form = new Form();
        EditProfilePresenter presenter = new EditProfilePresenter();
        presenter.initialize(null);
        presenter.attachView(form);
        assertEquals(email, form.shown.getEmail());

        presenter.updateProfile(edited(email));
        idle();
        assertEquals(1, form.saved);
        Contact me = MyProfileInteractorImpl.getInstance().getSettings();
        assertEquals("Anna", me.getFirstName());
        assertEquals("Berg", me.getLastName());
        assertEquals("Engineer", me.getTitle());
        assertEquals(email, me.getEmail());
    }

    @Test
    public void aChangedEmailMustNotBeBlank() {
        String email = logIn();
        Form form = new Form();
        EditProfilePresenter presenter = new EditProfilePresenter();
        presenter.initialize(null);
        presenter.attachView(form);

        presenter.updateProfile(edited(""));
        idle();
        assertEquals(0, form.saved);
        Contact me = MyProfileInteractorImpl.getInstance().getSettings();
        assertEquals("Ann", me.getFirstName());
        assertEquals(email, me.getEmail());
    }
}
