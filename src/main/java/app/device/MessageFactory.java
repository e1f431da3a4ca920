package app.device;

import java.util.List;
import java.util.Map;

public interface MessageFactory {
    String getName();

    /**
     * getNames can list several names alongside the single one from getName.
     */
    List<String> getNames();

    TimekeeperTime parse(Map<String, ? extends Object> map);
}
