package com.belrazo.binder.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.ActivityNavigator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Job 25: the user renames themself on the profile screen; the screen and the other members of
 * their conversations show the new name.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest {

    static final Callbacks.Callback<Void> IGNORE = new Callbacks.Callback<Void>() {
        @Override
        public void onCompleted(Void response) {
        }

        @Override
        public void onError(int errorCode, String message) {
        }
    };

    /** Signs out as the app does: the home screen then drops the profile of the user (event 170). */
    @Before
    public void signOut() {
        new StartTest().signOut();
        MyProfileInteractorImpl.getInstance().upgrade();
    }

    @Test
    public void aNewNameIsShownOnTheProfileAndToOtherMembers() throws Exception {
        String bob = "bob" + System.nanoTime() + "@example.com";
        StartTest.signUpThroughServer(bob, "secret123");
        signOut();
        String ann = "ann" + System.nanoTime() + "@example.com";
        StartTest.signUpThroughServer(ann, "secret123");
        String annId = ClientProvider.getInstance().getUserId();
        Board board = StartTest.createConversation("Plans");
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Collections.singletonList(bob));
        new BinderManager(board.getBinder()).inviteMembers(invitees, 200, null, false, true, IGNORE);
        StartTest.idle(0);

        Activity profile = StartTest.launch(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        View screen = profile.getWindow().getDecorView();
        assertEquals("Ann Lee", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        StartTest.click(screen, R.id.btn_right_text);
        Activity edit = StartTest.next(profile, ActivityNavigator.getActivityClass(8));
        View form = edit.getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.et_first_name)).setText("Anna");
        ((EditText) form.findViewById(R.id.et_last_name)).setText("Berg");
        StartTest.click(form, R.id.btn_right_text);
        StartTest.idle(1000);
        assertTrue(edit.isFinishing());
        assertEquals("Anna Berg", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        signOut();

        new AuthService().loginWithEmail2(bob, "secret123", IGNORE);
        StartTest.idle(0);
        for (Member member : board.getBinder().getAllMembers()) {
            if (annId.equals(member.getUserId())) {
                assertEquals("Anna Berg", member.getDisplayName());
                return;
            }
        }
        throw new AssertionError("Ann is not a member");
    }
}
