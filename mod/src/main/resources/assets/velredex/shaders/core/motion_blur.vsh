#version 330

out vec2 texCoord;

// One triangle over the whole screen, made from the vertex index: the pipeline has no vertex data.
void main() {
    vec2 corner = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
    texCoord = corner;
}
