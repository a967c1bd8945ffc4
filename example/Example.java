/*
 * Builds a two-dimensional SpaceBase of strings and inserts three boxes. It then prints which
 * elements overlap the square [0,6]x[0,6] three times: at the start, after moving b and after
 * deleting a.
 */
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpaceBase;
import co.paralleluniverse.spacebase.SpaceBaseBuilder;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialVisitor;

/**
 * Builds a 2-D SpaceBase, inserts a few boxes, queries a region, updates one, deletes one.
 */
public class Example {
    public static void main(String[] args) {
        final SpaceBase<String> space = new SpaceBaseBuilder().setDimensions(2).build("example");

        // The tokens of a and b are kept because update and delete address elements by token; c is
        // never changed, so its token is dropped.
        final SpatialToken a = space.insert("a", AABB.create(0, 1, 0, 1));
        final SpatialToken b = space.insert("b", AABB.create(5, 6, 5, 6));
        space.insert("c", AABB.create(9, 10, 0, 1));
        query(space, "in [0,6]x[0,6]");

        // The new box lies outside the query square, so the next query finds only a.
        space.update(b, AABB.create(20, 21, 20, 21));
        query(space, "after moving b away");

        // With a gone and b moved away, the third query prints only its title.
        space.delete(a);
        query(space, "after deleting a");
        // Only b and c remain at this point.
        System.out.println("size: " + space.size());
        space.shutdown();
    }

    private static void query(SpaceBase<String> space, String title) {
        final AABB region = AABB.create(0, 6, 0, 6);
        final StringBuilder found = new StringBuilder();
        space.query(new SpatialQuery<String>() {
            @Override
            public Result queryContainer(AABB aabb) {
                // A container fully inside the region reports ALL. One that only overlaps reports
                // SOME, and a disjoint one reports NONE, so its subtree is skipped.
                return region.contains(aabb) ? Result.ALL : aabb.intersects(region) ? Result.SOME : Result.NONE;
            }

            @Override
            public boolean queryElement(AABB aabb, String elem) {
                return aabb.intersects(region);
            }
        }, new SpatialVisitor<String>() {
            @Override
            public void visit(String elem, SpatialToken token) {
                // The leading space separates names after the title's colon, for example "in
                // [0,6]x[0,6]: a b".
                found.append(' ').append(elem);
            }

            @Override
            public void done() {
            }
        });
        System.out.println(title + ":" + found);
    }
}
