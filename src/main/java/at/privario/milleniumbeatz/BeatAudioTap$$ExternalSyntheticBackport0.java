/*
 * Declares an empty public final class that has no fields or methods.
 */
package at.privario.milleniumbeatz;

public final class BeatAudioTap$$ExternalSyntheticBackport0 {
}
