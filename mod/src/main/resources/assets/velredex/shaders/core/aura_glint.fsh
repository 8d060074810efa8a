#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:fog.glsl>
#moj_import <minecraft:globals.glsl>

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

in vec2 skinCoord;
in vec2 glintCoord;
in vec4 vertexColor;
in float sphericalDistance;
in float cylindricalDistance;

out vec4 fragColor;

float aura_fade(float distance, float start, float end) {
    return clamp((distance - start) / max(end - start, 0.0001), 0.0, 1.0);
}

// The glint (Sampler0, scrolled by TextureMat) shines where the skin (Sampler1) is drawn and fades into the fog.
void main() {
    if (texture(Sampler1, skinCoord).a < 0.1) discard;
    vec4 color = texture(Sampler0, glintCoord) * vertexColor * ColorModulator;
    float fog = max(aura_fade(sphericalDistance, FogEnvironmentalStart, FogEnvironmentalEnd),
            aura_fade(cylindricalDistance, FogRenderDistanceStart, FogRenderDistanceEnd));
    fragColor = vec4(color.rgb * GlintAlpha * (1.0 - fog), color.a);
}
