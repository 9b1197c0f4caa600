// Stand-in for Confluence: the spaces, kept in memory.
package com.atlassian.confluence.spaces;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpaceManager {
    private final Map<String, Space> spaces = new ConcurrentHashMap<>();

    public Space getSpace(String spaceKey) {
        return spaceKey == null ? null : spaces.get(spaceKey);
    }

    public void saveSpace(Space space) {
        spaces.put(space.getKey(), space);
    }
}
