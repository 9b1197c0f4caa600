// Stand-in for Confluence: users and groups, kept in memory.
package com.atlassian.confluence.user;

import com.atlassian.user.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserAccessor {
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, ConfluenceUser> users = new ConcurrentHashMap<>();
    private final Map<String, List<String>> groupNamesByUser = new ConcurrentHashMap<>();

    public Group getGroup(String name) {
        return groups.get(name);
    }

    public Group createGroup(String name) {
        return groups.computeIfAbsent(name, Group::new);
    }

    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : users.get(name);
    }

    public ConfluenceUser createUser(String name, String... groupNames) {
        users.put(name, new ConfluenceUser(name));
        groupNamesByUser.put(name, new ArrayList<>(Arrays.asList(groupNames)));
        return users.get(name);
    }

    /**
     * Gives only the names passed to createUser, whether those groups exist or not; in Confluence,
     * memberships can change after a user is created.
     */
    public List<String> getGroupNames(ConfluenceUser user) {
        return new ArrayList<>(groupNamesByUser.getOrDefault(user.getName(), new ArrayList<>()));
    }
}
