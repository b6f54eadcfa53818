// Stand-in for vystorm_core's region: a published area of some kind, with tags, string
// attributes and an owner, that other plug-ins can read without depending on its plug-in.
package Vystorm.vystorm_core.region;

import java.util.Map;
import java.util.Set;

public record Region(String kind, String id, RegionShape shape, Set<String> tags, Map<String, String> attributes,
                     String owner) {
    public static Region of(String kind, String id, RegionShape shape) {
        return new Region(kind, id, shape, Set.of(), Map.of(), null);
    }

    public Region withTags(Set<String> tags) {
        return new Region(kind, id, shape, Set.copyOf(tags), attributes, owner);
    }

    public Region withAttributes(Map<String, String> attributes) {
        return new Region(kind, id, shape, tags, Map.copyOf(attributes), owner);
    }

    public Region withOwner(String owner) {
        return new Region(kind, id, shape, tags, attributes, owner);
    }
}
