# Placeholder: the Spotify session helper is not part of this build.
