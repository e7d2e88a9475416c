#version 150

// Blends the current frame with the previous one; a larger BlendFactor keeps more of the previous frame.
uniform sampler2D InSampler;
uniform sampler2D PreviousSampler;

layout(std140) uniform MotionBlurConfig {
    float BlendFactor;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 current = texture(InSampler, texCoord);
    vec4 previous = texture(PreviousSampler, texCoord);
    fragColor = vec4(mix(current.rgb, previous.rgb, BlendFactor), current.a);
}
