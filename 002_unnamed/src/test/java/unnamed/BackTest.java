package unnamed;

import org.junit.Test;

/** LEFT on the now-playing page goes back to the station list; Back there goes home. */
public class BackTest {

    @Test
    public void leftThenBackCommand() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.play(1, "Blue Hour");
        RadioPhone.key(RadioPhone.LEFT);
        RadioPhone.menu("Stations");
        RadioPhone.command(AppStrings.backLabel);
        RadioPhone.menu(AppStrings.appName);
        phone.stop();
    }
}
