package app.device;

import java.util.List;
import java.util.Map;

public interface MessageFactory {
    String getLocalTimezone();

    /**
     * getTimezones can list several names alongside the single one from getLocalTimezone.
     */
    List<String> getTimezones();

    TimekeeperTime convertToLocalTime(Map<String, ? extends Object> map);
}
