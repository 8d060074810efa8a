#version 330

uniform sampler2D History;

// Written by MotionBlur: how much of the last frame stays, the offset to smear it along, and 0 or 1 for the smear.
layout(std140) uniform Blur {
    float Persistence;
    float OffsetX;
    float OffsetY;
    float Spread;
};

in vec2 texCoord;

out vec4 fragColor;

// The last frame laid over the new one, its alpha the part that stays.
void main() {
    vec2 offset = vec2(OffsetX, OffsetY) * Spread;
    vec3 color = texture(History, texCoord - offset).rgb + texture(History, texCoord).rgb
            + texture(History, texCoord + offset).rgb;
    fragColor = vec4(color / 3.0, Persistence);
}
