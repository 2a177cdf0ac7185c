#import "Common/ShaderLib/GLSLCompat.glsllib"
#import "Common/ShaderLib/MultiSample.glsllib"

uniform COLORTEXTURE m_Texture;
uniform DEPTHTEXTURE m_DepthTexture;
uniform vec4 m_FogColor;
uniform float m_FogDensity;
uniform float m_FogDistance;
uniform float m_FogStart;
uniform vec2 m_NearFar;
varying vec2 texCoord;

void main() {
    vec4 scene = getColor(m_Texture, texCoord);
    float depth = getDepth(m_DepthTexture, texCoord).r;
    float near = m_NearFar.x;
    float far = m_NearFar.y;
    // Eye distance from the perspective depth buffer.
    float distance = 2.0 * near * far / (far + near - (2.0 * depth - 1.0) * (far - near));
    float fog = clamp((distance - m_FogStart) / m_FogDistance, 0.0, 1.0) * min(m_FogDensity, 1.0);
    gl_FragColor = mix(scene, m_FogColor, fog);
}
