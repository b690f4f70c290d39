package com.belrazo.binder.ui.pageview;

import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.whiteboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.PageManager;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.ui.annotation.model.AnnotationColors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * E-signing a page from the page viewer, against the server stand-in: "sign now" makes a
 * signature file with the user as its signee and puts the viewer in signing; the file is submitted
 * only once every field is signed, and declining closes the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class SignFlowTest {

    private PageViewFragment viewer;
    private PageViewPresenter presenter;

    @Before
    public void viewerOnAFile() throws Exception {
        signUp("signer");
        Board2 binder = createConversation("Plans").getBinder();
        viewer = PageViewerTest.open(binder, whiteboard(binder, "Sketch"));
        Field field = PageViewFragment.class.getDeclaredField("presenter");
        field.setAccessible(true);
        presenter = (PageViewPresenter) field.get(viewer);
    }

    @After
    public void leaveSignMode() {
        AnnotationColors.getInstance().setMode(0);
    }

    /** "Sign Now" of the sign menu, as the viewer's menu item runs it. */
    private SignatureFile signNow() {
        presenter.signNow(viewer.getCurrentEntity(), true, MyProfileInteractorImpl.getInstance().getSettings());
        idle(500);
        SignatureFile sign = presenter.getSignatureFile();
        assertNotNull(sign);
        return sign;
    }

    @Test
    public void signNowIsSubmittedOnceEveryFieldIsSigned() {
        SignatureFile sign = signNow();
        assertEquals(1, sign.getSignees().size());
        assertTrue(sign.getMySignee() != null);
        // The viewer signs on the signature file's page, with the sign-now tool.
        assertTrue(viewer.hasBinderPermission());
        assertEquals(4, AnnotationColors.getInstance().getMode());
        Page signPage = sign.getFirstPage();
        assertEquals(signPage, viewer.getCurrentEntity());

        // A signature field on the page, as the page's sign tool makes it.
        PageManager fields = new PageManager();
        fields.init(signPage, null);
        Answer<SvgTag> created = new Answer<>();
        fields.createSignatureElement2("<rect width=\"80\" height=\"30\"/>", 60, created);
        SignatureElement field = (SignatureElement) created.get();

        presenter.submitSignFile(sign);
        idle(500);
        assertEquals("an unsigned field keeps it from being sent", 0, sign.getStatus2());

        field.setSignCompleted(true);
        Answer<Void> signed = new Answer<>();
        fields.signElement2(field, "<rect width=\"80\" height=\"30\"/>", null, null, signed);
        signed.get();
        presenter.submitSignFile(sign);
        idle(500);
        assertEquals(30, sign.getStatus2());
    }

    @Test
    public void nextAndPreviousFieldGoRoundTheUsersFields() {
        SignatureFile sign = signNow();
        PageManager fields = new PageManager();
        fields.init(sign.getFirstPage(), null);
        Contact me = MyProfileInteractorImpl.getInstance().getSettings();
        String[] ids = new String[2];
        for (int i = 0; i < ids.length; i++) {
            Answer<SvgTag> created = new Answer<>();
            fields.createSignatureElement2("<rect width=\"80\" height=\"30\"/>", 60, created);
            SvgTag field = created.get();
            ids[i] = field.getItemId();
            Answer<Void> assigned = new Answer<>();
            fields.assignSignatureElementTo(field, me, assigned);
            assigned.get();
        }
        // Signing collects the user's fields; the Next and Prev buttons go round them.
        Answer<Void> started = new Answer<>();
        presenter.startSign(sign, started);
        started.get();
        assertEquals(ids[0], presenter.getNextElement(null).getItemId());
        assertEquals(ids[1], presenter.getNextElement(ids[0]).getItemId());
        assertEquals(ids[0], presenter.getNextElement(ids[1]).getItemId());
        assertEquals(ids[1], presenter.getPrevElement(ids[0]).getItemId());
    }

    @Test
    public void decliningClosesTheViewer() {
        SignatureFile sign = signNow();
        presenter.declineSign(sign, "Wrong amount");
        idle(500);
        assertEquals(40, sign.getStatus2());
        assertEquals("Wrong amount", sign.getMySignee().getDeclineReason());
        assertTrue(viewer.getActivity().isFinishing());
    }
}
