/*
 * Checks, through Robolectric, that renaming oneself on the profile screen updates that screen and
 * the name other conversation members see, and that a blank e-mail stops a profile save. The first
 * test drives the real screens: the profile activity, its right-hand button to the edit form, the
 * save, and then a switch to the other user to read the shared conversation's member list. The
 * second test calls EditProfilePresenter directly with a view that only counts onProfileSaved
 * calls, then reads the stored user back from MyProfileInteractorImpl.
 */
package com.belrazo.binder.ui.settings;

import static com.belrazo.binder.TestSupport.addMember;
import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.vo.ContactVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 25: the user renames themself on the profile screen; the screen and the other members of
 * their conversations show the new name. A blank e-mail address is not saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest {

    @Test
    public void aNewNameIsShownOnTheProfileAndToOtherMembers() throws Exception {
        String bob = signUp("bob");
        signUp("ann");
        // The user id is read after the second signUp, so it belongs to the user signed in last,
        // who also creates the conversation and adds the first user to it.
        String annId = ClientProvider.getInstance().getUserId();
        Board board = createConversation("Plans");
        addMember(board, bob);

        Activity profile = launch(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        View screen = profile.getWindow().getDecorView();
        // The name given at the second sign-up is expected here, before any edit.
        assertEquals("Ann Lee", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        // The same btn_right_text id is used on both screens: on the profile it opens the edit
        // form, and on the form it saves.
        click(screen, R.id.btn_right_text);
        Activity edit = next(profile, ActivityNavigator.getActivityClass(8));
        View form = edit.getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.et_first_name)).setText("Anna");
        ((EditText) form.findViewById(R.id.et_last_name)).setText("Berg");
        click(form, R.id.btn_right_text);
        idle(1000);
        assertTrue(edit.isFinishing());
        // The profile's decor view was captured before the edit and is not launched again, so this
        // checks that the still-open screen was refreshed.
        assertEquals("Anna Berg", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());

        // After switching to the first user, the board's member list shows the name as another
        // member sees it. The loop returns on the first member with the renamed user's id, so
        // reaching the throw means no member carries that id.
        logIn(bob);
        for (Member member : board.getBinder().getAllMembers()) {
            if (annId.equals(member.getUserId())) {
                assertEquals("Anna Berg", member.getDisplayName());
                return;
            }
        }
        throw new AssertionError("Ann is not a member");
    }

    @Test
    public void aChangedEmailMustNotBeBlank() {
        String email = signUp("me");
        // A one-element array serves as a counter that the anonymous view can increment, since it
        // cannot assign to a captured local.
        final int[] saved = new int[1];
        EditProfilePresenter presenter = new EditProfilePresenter();
        presenter.initialize(null);
        presenter.attachView(new EditProfileView() {
            @Override
            public void showUser(Contact user) {
            }

            @Override
            public void onProfileSaved() {
                saved[0]++;
            }

            @Override
            public void refreshUser(Contact user) {
            }
        });
        ContactVO edited = new ContactVO();
        edited.setFirstName("Anna");
        edited.setLastName("Berg");
        edited.setPhoneNum("+4912345");
        // Every other field is non-empty, so a refused save can only come from the blank e-mail.
        edited.setEmail("");
        edited.setPosition("Engineer");

        presenter.updateProfile(edited);
        idle(0);
        // No onProfileSaved call, an unchanged first name and the e-mail returned by signUp
        // together show that nothing was stored, not even the non-blank fields.
        assertEquals(0, saved[0]);
        Contact me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        assertEquals("Ann", me.getFirstName());
        assertEquals(email, me.getEmail());
    }
}
