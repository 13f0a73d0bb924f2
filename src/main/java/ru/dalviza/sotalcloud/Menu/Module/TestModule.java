/*
 * A minimal module that shows the test_panel layout and puts either its title or, when none is
 * set, the main logo into the top bar title.
 */
package ru.dalviza.sotalcloud.Menu.Module;

import android.content.Context;

import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.Menu.TopBar.TopBarTitle;
import ru.dalviza.sotalcloud.R;

public class TestModule extends Module {
    private String title;

    public void setTitle(@Nullable String title) {
        this.title = title;
    }
    public TestModule(Context context) {
        super(context, new BaseLayoutView(context, R.layout.test_panel));
    }

    @Override
    public void updateTitle(TopBarTitle title) {
        // A null title, which is the default, selects the logo.
        if (this.title == null) {
            title.setLogo(R.drawable.main_logo);
        } else {
            title.setTitle(this.title);
        }
    }
}
