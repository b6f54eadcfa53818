// Stand-in for vystorm_core's ranking source: the top n rows of a list, asked on every query.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.UUID;

@FunctionalInterface
public interface RankingSource {
    List<Row> top(int n);

    record Row(UUID id, String name, double value) {}
}
