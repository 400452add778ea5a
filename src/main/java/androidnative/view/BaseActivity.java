package androidnative.view;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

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
        MobclickAgent.onPageStart(getLogTag());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLogTag());
        MobclickAgent.onPause(this);
    }

    protected abstract String getLogTag();
}
