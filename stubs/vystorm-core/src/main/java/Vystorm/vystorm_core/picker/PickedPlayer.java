// Stand-in for vystorm_core's picker candidate: a player by id and name.
package Vystorm.vystorm_core.picker;

import java.util.UUID;

public record PickedPlayer(UUID id, String name) {}
