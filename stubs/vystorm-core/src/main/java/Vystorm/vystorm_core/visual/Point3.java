// Stand-in for vystorm_core's point in a world: where a particle is drawn.
package Vystorm.vystorm_core.visual;

public record Point3(double x, double y, double z) {}
