/*
 * Produces 16x16 pixel meshes for social icons from hand-drawn character grids. mesh picks a grid
 * by id, with an optional _outlined suffix. It first lays a dark shadow and border layer under
 * every solid cell, then paints each cell in its letter's color, lightened or darkened according
 * to which neighbours are solid. Unknown ids get a default grid.
 */
package eu.velredex.client.ui;

final class SocialIcons {
    static PixelGeometry.Mesh mesh(String id) {
        // The suffix only changes the border color; the remaining id selects the art.
        boolean outlined = id.endsWith("_outlined");
        if (outlined) id = id.substring(0, id.length() - "_outlined".length());
        // Each grid is 16 rows of 16 characters, where '.' is empty and each letter selects a
        // color in the painting pass.
        String[] rows = switch (id) {
            case "social_discord" -> new String[]{
                    "................",
                    "................",
                    "...BBB....BBB...",
                    "..BBBBBBBBBBBB..",
                    "..BBBBBBBBBBBB..",
                    ".BBBBBBBBBBBBBB.",
                    ".BBBWWBBBBWWBBB.",
                    ".BBBWWBBBBWWBBB.",
                    ".BBBBBBBBBBBBBB.",
                    ".BBBBBBBBBBBBBB.",
                    "..BBWWWWWWWWBB..",
                    "..BBBBBBBBBBBB..",
                    "...BBB....BBB...",
                    "................",
                    "................",
                    "................"
            };
            case "social_youtube" -> new String[]{
                    "................",
                    "................",
                    "................",
                    "..RRRRRRRRRRRR..",
                    ".RRRRRRRRRRRRRR.",
                    ".RRRRRWRRRRRRRR.",
                    ".RRRRRWWRRRRRRR.",
                    ".RRRRRWWWWRRRRR.",
                    ".RRRRRWWWWRRRRR.",
                    ".RRRRRWWRRRRRRR.",
                    ".RRRRRWRRRRRRRR.",
                    ".RRRRRRRRRRRRRR.",
                    "..RRRRRRRRRRRR..",
                    "................",
                    "................",
                    "................"
            };
            case "social_instagram" -> new String[]{
                    "................",
                    "..PPPPPPPPPPPP..",
                    ".PPWWWWWWWWWWPP.",
                    ".PWPPPPPPPPPWWP.",
                    ".PWPPPPPPPPWWWP.",
                    ".PWPPPWWWWPPPWP.",
                    ".PWPPWPPPPWPPWP.",
                    ".MWMMWMMMMWMMWM.",
                    ".MWMMWMMMMWMMWM.",
                    ".MWMMWMMMMWMMWM.",
                    ".MWMMMWWWWMMMWM.",
                    ".OWOOOOOOOOOOWO.",
                    ".OWOOOOOOOOOOWO.",
                    ".OOWWWWWWWWWWOO.",
                    "..OOOOOOOOOOOO..",
                    "................"
            };
            case "social_tiktok" -> new String[]{
                    "................",
                    "........CC......",
                    "........CWW.....",
                    "........CWWR....",
                    "........CWWWR...",
                    "........CWWWWR..",
                    "........CWWRRR..",
                    "....CCCCWWWR....",
                    "...CCWWRWWWR....",
                    "..CCWWRRWWWR....",
                    "..CWW...WWWR....",
                    "..CWW...CWWR....",
                    "..CWWWWWWWR.....",
                    "...WWWWWWR......",
                    "....RRRRR.......",
                    "................"
            };
            case "social_x" -> new String[]{
                    "................",
                    "................",
                    "..WWW......WW...",
                    "...WWW....WW....",
                    "....WWW..WW.....",
                    ".....WWWWW......",
                    "......WWW.......",
                    "......WWWW......",
                    ".....WW.WWW.....",
                    "....WW...WWW....",
                    "...WW.....WWW...",
                    "..WW.......WWW..",
                    "................",
                    "................",
                    "................",
                    "................"
            };
            // Fallback art for any id not listed above.
            default -> new String[]{
                    ".....CCCCCC.....",
                    "...CC..CC..CC...",
                    "..C...C..C...C..",
                    ".C...C....C...C.",
                    ".C...C....C...C.",
                    "C...C......C...C",
                    "C...C......C...C",
                    "CCCCCCCCCCCCCCCC",
                    "CCCCCCCCCCCCCCCC",
                    "C...C......C...C",
                    "C...C......C...C",
                    ".C...C....C...C.",
                    ".C...C....C...C.",
                    "..C...C..C...C..",
                    "...CC..CC..CC...",
                    ".....CCCCCC....."
            };
        };
        PixelGeometry.Builder mesh = new PixelGeometry.Builder();
        // First pass: each solid cell adds a 2x2 shadow shifted one row down and a 3x3 border
        // around itself, giving the art a one-cell outline. Drawing all of these before any color
        // keeps the colored pixels on top.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            if (!solid(rows, x, y)) continue;
            mesh.rect(x, y + 1, 2, 2, 0xFF272331);
            mesh.rect(x - 1, y - 1, 3, 3, outlined ? 0xFF45404E : 0xFF302B3C);
        }
        // Second pass paints the art itself as one 1x1 rect per non-empty cell.
        for (int y = 0; y < 16; y++) for (int x = 0; x < Math.min(16, rows[y].length()); x++) {
            char symbol = rows[y].charAt(x);
            if (symbol == '.' || symbol == ' ') continue;
            int color = switch (symbol) {
                case 'B' -> 0xFF7289EF;
                case 'C' -> 0xFF65DDE4;
                case 'M' -> 0xFFEB5192;
                case 'O' -> 0xFFFFA454;
                case 'P' -> 0xFFB064D8;
                case 'R' -> 0xFFF23C54;
                // Any other letter, such as W, uses this default color.
                default -> 0xFFF7F7FF;
            };
            // Cells with solid neighbours above and to the left are darkened; cells on a shape's
            // top or left edge are mixed 30% toward white.
            if (solid(rows, x, y - 1) && solid(rows, x - 1, y)) {
                // Fully enclosed cells darken by (x + y - 12) / 90, clamped at zero. Cell (10, 8)
                // gets about 0.067, and any cell with x + y of 12 or less keeps its color. Cells
                // lacking a solid neighbour below or to the right get a fixed 0.32.
                if (solid(rows, x, y + 1) && solid(rows, x + 1, y))
                    color = MenuEffects.mix(color, 0xFF211A35, Math.max(0, (x + y - 12) / 90f));
                else color = MenuEffects.mix(color, 0xFF211A35, 0.32f);
            } else color = MenuEffects.mix(color, 0xFFFFFFFF, 0.30f);
            mesh.rect(x, y, 1, 1, color);
        }
        return mesh.build(16, 16);
    }

    /**
     * Cells outside the grid count as empty, which gives border cells their edge shading. A space
     * character counts as solid here, while the painting pass leaves it uncolored.
     */
    private static boolean solid(String[] rows, int x, int y) {
        return x >= 0 && x < 16 && y >= 0 && y < 16 && rows[y].charAt(x) != '.';
    }

    private SocialIcons() {}
}
