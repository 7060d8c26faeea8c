package jp.co.melvolor.myvot;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

import jp.co.melvolor.myvot.activity.SplashActivity;

public class StartUpTest extends AppTestBase {

    @Test
    public void showsVersion() {
        SplashActivity splash = launch();
        assertEquals("Ver.1.0.12", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void login() {
        loginAsMember();
        System.out.println(stub().calls());
    }
}
