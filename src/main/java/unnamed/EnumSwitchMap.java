package unnamed;

/**
 * Maps enum ordinals to switch case numbers; unlisted ordinals stay zero.
 */
public abstract class EnumSwitchMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Requires at least five enum constants, else static initialization throws.
        int[] iArr = new int[ContainerState.values().length];
        iArr[0] = 1;
        iArr[1] = 2;
        iArr[2] = 3;
        iArr[3] = 4;
        iArr[4] = 5;
        $EnumSwitchMapping$0 = iArr;
    }
}
