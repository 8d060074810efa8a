#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec2 UV0;
in vec4 Color;

out vec2 skinCoord;
out vec2 glintCoord;
out vec4 vertexColor;
out float sphericalDistance;
out float cylindricalDistance;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    skinCoord = UV0;
    glintCoord = (TextureMat * vec4(UV0, 0.0, 1.0)).xy;
    vertexColor = Color;
    sphericalDistance = length(Position);
    cylindricalDistance = max(length(Position.xz), abs(Position.y));
}
