/*
 * Stand-in for the embedded VPN library's ConfigParser: reads OpenVPN config text (one directive a
 * line with its arguments, # and ; comments, inline blocks such as <ca>...</ca>) and turns it into
 * a VpnProfile.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    private static final int DEFAULT_PORT = 1194;

    /**
     * Directive name to the arguments of each of its lines; an inline block gives one argument,
     * its text.
     */
    private final HashMap<String, ArrayList<ArrayList<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        int lineNumber = 0;
        while ((line = br.readLine()) != null) {
            lineNumber++;
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                continue;
            }
            if (trimmed.startsWith("<") && trimmed.endsWith(">") && !trimmed.startsWith("</")) {
                String tag = trimmed.substring(1, trimmed.length() - 1);
                ArrayList<String> block = new ArrayList<>();
                block.add(readInlineBlock(br, tag));
                addOption(tag, block);
                continue;
            }
            ArrayList<String> args = splitArguments(trimmed, lineNumber);
            addOption(args.remove(0), args);
        }
        if (!options.containsKey("remote")) {
            throw new ConfigParseError("No remote in the config");
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        // Only the first remote line is used here; the real library turns each remote line into a
        // connection of its own.
        ArrayList<String> remote = options.get("remote").get(0);
        VpnProfile profile = new VpnProfile();
        if (remote.size() > 0) {
            profile.mServerName = remote.get(0);
            profile.mName = remote.get(0);
        }

        String port = remote.size() > 1 ? remote.get(1) : getSingleArgument("port");
        try {
            profile.mServerPort = port == null ? DEFAULT_PORT : Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Bad port: " + port);
        }

        String proto = remote.size() > 2 ? remote.get(2) : getSingleArgument("proto");
        // With no proto given, or any value not starting with tcp, the profile uses UDP.
        profile.mUseUdp = proto == null || !proto.startsWith("tcp");

        profile.mAuthUserPass = options.containsKey("auth-user-pass");
        return profile;
    }

    /** The first argument of the first line of a directive, or null. */
    private String getSingleArgument(String name) {
        ArrayList<ArrayList<String>> lines = options.get(name);
        if (lines == null || lines.get(0).isEmpty()) {
            return null;
        }
        return lines.get(0).get(0);
    }

    private void addOption(String name, ArrayList<String> args) {
        ArrayList<ArrayList<String>> lines = options.get(name);
        if (lines == null) {
            lines = new ArrayList<>();
            options.put(name, lines);
        }
        lines.add(args);
    }

    private String readInlineBlock(BufferedReader br, String tag) throws IOException, ConfigParseError {
        StringBuilder text = new StringBuilder();
        String end = "</" + tag + ">";
        String line;
        while ((line = br.readLine()) != null) {
            if (line.trim().equals(end)) {
                return text.toString();
            }
            text.append(line).append('\n');
        }
        throw new ConfigParseError("Inline block <" + tag + "> is not closed");
    }

    /** Splits a line on whitespace; text between double quotes stays one argument. */
    private ArrayList<String> splitArguments(String line, int lineNumber) throws ConfigParseError {
        // Only double quotes group text here; the real parser also honours single quotes and
        // backslash escapes.
        ArrayList<String> args = new ArrayList<>();
        StringBuilder current = null;
        boolean inQuotes = false;
        for (char c : line.toCharArray()) {
            if (inQuotes) {
                if (c == '"') {
                    inQuotes = false;
                } else {
                    current.append(c);
                }
            } else if (c == '"') {
                inQuotes = true;
                if (current == null) {
                    current = new StringBuilder();
                }
            } else if (Character.isWhitespace(c)) {
                if (current != null) {
                    args.add(current.toString());
                    current = null;
                }
            } else {
                if (current == null) {
                    current = new StringBuilder();
                }
                current.append(c);
            }
        }
        if (inQuotes) {
            throw new ConfigParseError("Unclosed quote on line " + lineNumber);
        }
        if (current != null) {
            args.add(current.toString());
        }
        return args;
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }
}
