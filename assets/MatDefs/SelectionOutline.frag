#import "Common/ShaderLib/GLSLCompat.glsllib"
#import "Common/ShaderLib/MultiSample.glsllib"

uniform COLORTEXTURE m_Texture;
uniform sampler2D m_Mask;
uniform vec2 m_PixelSize;
varying vec2 texCoord;

void main() {
    vec4 scene = getColor(m_Texture, texCoord);
    float inside = texture2D(m_Mask, texCoord).a;
    // Coverage within two pixels; where it is near but not here, the rim is drawn.
    float near = 0.0;
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            near = max(near, texture2D(m_Mask, texCoord + vec2(float(x), float(y)) * m_PixelSize).a);
        }
    }
    gl_FragColor = mix(scene, vec4(1.0), 0.8 * max(near - inside, 0.0));
}
