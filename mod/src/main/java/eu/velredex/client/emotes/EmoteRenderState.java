/*
 * Render-state accessors for the active emote data and its elapsed time.
 */
package eu.velredex.client.emotes;

public interface EmoteRenderState {
   EmoteContent.Data pixo$emote();

   double pixo$emoteTime();

   void pixo$emote(EmoteContent.Data data, double time);
}
