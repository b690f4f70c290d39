package com.belrazo.binder.ui.meet;

/**
 * Implement the LiveSharing UI.
 */
public class DefaultMeetView extends LiveSharingFragment {

}
