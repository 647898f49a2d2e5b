/**
 * Registers the phone's subscription with the licence service at the settings'
 * connection.host. The service's answer is only logged: a refusal leaves the subscription
 * unregistered.
 */
public final class Subscription {
    private Subscription() {
    }

    public static void register() {
        String host = AppContext.getInstance().settings.connection.host;
        HttpConnection request = new HttpConnection("http://" + host + "/licence/register?id="
                + ErrorFormatter.encode(Device.getId()), null, null);
        request.run();
        if (request.status != javax.microedition.io.HttpConnection.HTTP_OK) {
            AppContext.log(5110, "subscription not registered: " + request.status);
        }
    }
}
