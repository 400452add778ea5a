package androidnative.view;

import android.app.Activity;

import com.b.a.b_2;

public abstract class BaseActivity extends Activity {

    protected abstract void initWebView();

    protected abstract void registerJsHandlers();

    @Override
    public void setContentView(final int layoutResId) {
        super.setContentView(layoutResId);
        initWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        b_2.a(getLogTag());
        b_2.b(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        b_2.b(getLogTag());
        b_2.a(this);
    }

    protected abstract String getLogTag();
}
