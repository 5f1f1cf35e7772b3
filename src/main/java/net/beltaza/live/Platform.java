package net.beltaza.live;

import java.util.List;

/**
 * One streaming platform of the configuration. {@code permission} "" means everyone may use it.
 */
record Platform(String id, String name, List<String> domains, String color, String example,
                String permission, Format format, int discordColor) {
}
