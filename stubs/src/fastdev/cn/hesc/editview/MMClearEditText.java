// Replacement, written from the app's callers, of the maker's clearable EditText: the app only
// inflates it from XML and uses the plain EditText members (text, listeners, focus).
package fastdev.cn.hesc.editview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MMClearEditText extends AppCompatEditText {

    public MMClearEditText(Context context) {
        super(context);
    }

    public MMClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MMClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
