/*
 * Parses one SVG textArea, wraps it in a TextAnnotationEditor and checks what setText does to the
 * element. For element type 90, the new text and the original attributes appear in toSvg and a
 * redraw is requested. For type 0, the element's width and height follow the editor's measured
 * size. The listener counts redraw requests in a field the tests reset and then read.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.belrazo.binder.ui.annotation.pageview.layer.callback.AnnotationLayerListener;
import com.svg.model.SvgTextareaElement;
import com.svg.model.parser.SvgTagParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Editing an annotation's text in place writes it back into the element's SVG tag. */
@RunWith(RobolectricTestRunner.class)
public class TextAnnotationEditorTest {
    /**
     * Counts requestRedraw calls from the editor's listener; it is reset in tests before the
     * action being checked.
     */
    private int redraws;

    private final AnnotationLayerListener listener = new AnnotationLayerListener() {
        @Override
        public void requestRedraw() {
            redraws++;
        }

        @Override
        public void onTextEditDone() {
        }
    };

    /**
     * Takes the first element of the parsed tag and sets its element type after parsing,
     * overriding what the parser assigned. The type selects the editor behaviour under test.
     */
    private SvgTextareaElement parse(int elementType) throws Exception {
        SvgTextareaElement element = (SvgTextareaElement) SvgTagParser.parse("<textArea id=\"f1\" x=\"10\" y=\"20\""
                + " width=\"40\" height=\"12\" font-size=\"12\" fill=\"#ff0000\">Name</textArea>").getElements().get(0);
        element.setElementType(elementType);
        return element;
    }

    @Test
    public void editedTextOfAFormFieldIsWrittenBack() throws Exception {
        SvgTextareaElement field = parse(90);
        TextAnnotationEditor editor = new TextAnnotationEditor(RuntimeEnvironment.getApplication(), field, listener);
        // Reset after construction, so only redraws caused by setText are counted.
        redraws = 0;

        // The newline is kept verbatim, both in the element's text and in the SVG body.
        editor.setText("Jane\nDoe");

        assertEquals("Jane\nDoe", field.getText().toString());
        // The whole SVG is the failure message. id, x, y and fill must survive as parsed, with the
        // new text as the tag body.
        assertTrue(field.toSvg(), field.toSvg().startsWith("<textArea id=\"f1\" x=\"10\" y=\"20\"")
                && field.toSvg().contains("fill=\"#ff0000\"") && field.toSvg().endsWith(">Jane\nDoe</textArea>"));
        assertTrue(redraws > 0);
    }

    @Test
    public void plainTextTakesTheEditorsMeasuredWidthPlusMargin() throws Exception {
        SvgTextareaElement text = parse(0);
        TextAnnotationEditor editor = new TextAnnotationEditor(RuntimeEnvironment.getApplication(), text, listener);
        // WRAP_CONTENT lets the measure below report the text's natural size.
        editor.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        editor.setText("Some longer note");

        // A spec of 0 is MeasureSpec.UNSPECIFIED in both directions, so the size is not limited.
        editor.measure(0, 0);
        // Width is the measured width plus 50, and height is the measured height exactly. Both are
        // truncated from the element's float values.
        assertEquals(editor.getMeasuredWidth() + 50, (int) text.getWidth());
        assertEquals(editor.getMeasuredHeight(), (int) text.getHeight());
    }
}
