/*
 * Declares no members and acts exactly as ObjectItemVO under another name.
 */
package com.belrazo.binder.ui.vo;

public class BlankVO extends ObjectItemVO {
}
