// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean isFirstPerson() { return this == FIRST_PERSON; }
    /** The front view: the camera faces the player. */
    public boolean isMirrored() { return this == THIRD_PERSON_FRONT; }
}
